package app.result;

/**
 * The value of a failed ResultWrapper; NetShareUtils.toFailure makes it from the exception.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
