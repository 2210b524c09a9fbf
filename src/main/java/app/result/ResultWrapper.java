package app.result;

/**
 * The boxed outcome handed to a result callback: value is either the success value or a Failure.
 */
public final class ResultWrapper {
    public final Object value;

    public ResultWrapper(Object value) {
        this.value = value;
    }

    /** The exception of a Failure value, or null for a success value. */
    public static Throwable exceptionOf(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).exception;
        }
        return null;
    }
}
