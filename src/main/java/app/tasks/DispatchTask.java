package app.tasks;

/**
 * The int-kind Runnable that hands a piece of work to another thread: kind selects what run does with
 * first and second.
 */
public final class DispatchTask implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public DispatchTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    public DispatchTask(int kind, Object target) {
        this(target, kind, null);
    }

    @Override
    public void run() {
        switch (this.kind) {
            default:
                throw new IllegalStateException("DispatchTask kind " + this.kind);
        }
    }
}
