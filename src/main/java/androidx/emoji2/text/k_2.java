package androidx.emoji2.text;

/**
 * The app's int-kind Runnable for background and UI steps (the name its callers use): kind selects what run
 * does with a, b and c.
 */
public final class k_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public k_2(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            default:
                throw new IllegalStateException("k_2 kind " + this.kind);
        }
    }
}
