package license;

/**
 * The int-kind Runnable for backend requests and waits: kind 0 is the four-argument form; kind selects what run
 * does with a, b, c and d.
 */
public final class ApiRequest implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final int kind;

    public ApiRequest(Object a, Object b, Object c, Object d, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.kind = kind;
    }

    public ApiRequest(Object a, Object b, Object c, Object d) {
        this(a, b, c, d, 0);
    }

    @Override
    public void run() {
        switch (this.kind) {
            default:
                throw new IllegalStateException("ApiRequest kind " + this.kind);
        }
    }
}
