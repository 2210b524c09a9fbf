/*
 * Runnable that wraps a JSON payload in a ResultWrapper and passes it to a callback; kind 0 and
 * every other kind do the same thing.
 */
package app.crypto;

import kotlin.jvm.functions.Function1;

import app.result.ResultWrapper;

import org.json.JSONObject;

/** 把 JSON 响应包装成 Result 交给回调 */
public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final Function1 callback;
    public final JSONObject payload;

    /**
     * Wrapping happens only when run is called, not at construction.
     */
    public ResultDispatcher(Function1 callback, JSONObject payload, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                callback.invoke(new ResultWrapper(payload));
                break;
            default:
                ResultWrapper result = new ResultWrapper(payload);
                callback.invoke(result);
                break;
        }
    }
}
