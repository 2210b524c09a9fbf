package app.crypto;

import C1.l_2;

import kotlin.Result;

import org.json.JSONObject;

/** 把 JSON 响应包装成 Result 交给回调 */
public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final l_2 callback;
    public final JSONObject payload;

    public ResultDispatcher(l_2 callback, JSONObject payload, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Every kind takes the same path: payload is wrapped unchanged in a Result and passed to
        // the callback.
        switch (this.kind) {
            case 0:
                callback.c(new Result(payload));
                break;
            default:
                Result result = new Result(payload);
                callback.c(result);
                break;
        }
    }
}
