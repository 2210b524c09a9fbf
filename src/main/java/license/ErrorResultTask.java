/*
 * Delivers a failed result to a callback. When run (LicenseClient posts it to its main-thread
 * handler), it converts the stored exception with NetShareUtils.toFailure, wraps that Failure in a
 * ResultWrapper and invokes the callback with it. Each of the five branches in run, default
 * included, performs the same three steps, so kind never changes the outcome.
 */
package license;

import kotlin.jvm.functions.Function1;

import app.gallarel.net.NetShareUtils;

import app.result.Failure;
import app.result.ResultWrapper;

public final class ErrorResultTask implements Runnable {
    /**
     * Branch selector for run: LicenseClient passes 0 after a failed response read and 1 after a
     * failed connection setup. Any int is accepted, since default covers values without a case.
     */
    public final int kind;
    public final Function1 callback;
    public final Exception error;

    public ErrorResultTask(Function1 callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Failure failure = NetShareUtils.toFailure(this.error);
                ResultWrapper wrapperOf = new ResultWrapper(failure);
                this.callback.invoke(wrapperOf);
                return;
            case 1:
                Failure failure2 = NetShareUtils.toFailure(this.error);
                ResultWrapper wrapperOf2 = new ResultWrapper(failure2);
                this.callback.invoke(wrapperOf2);
                return;
            case 2:
                Failure failure3 = NetShareUtils.toFailure(this.error);
                ResultWrapper wrapperOf3 = new ResultWrapper(failure3);
                this.callback.invoke(wrapperOf3);
                return;
            case 3:
                Failure failure4 = NetShareUtils.toFailure(this.error);
                ResultWrapper wrapperOf4 = new ResultWrapper(failure4);
                this.callback.invoke(wrapperOf4);
                return;
            default:
                Failure failure5 = NetShareUtils.toFailure(this.error);
                ResultWrapper wrapperOf5 = new ResultWrapper(failure5);
                this.callback.invoke(wrapperOf5);
                return;
        }
    }
}
