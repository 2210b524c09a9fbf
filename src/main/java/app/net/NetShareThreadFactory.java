/*
 * Names each new thread and makes it a daemon, choosing the name by kind. Kinds 0, 1 and 2 give
 * the heartbeat, push and write-watchdog threads that NetShareServer creates. Any other kind gives
 * a send thread.
 */
package app.net;

import java.util.concurrent.ThreadFactory;

public final class NetShareThreadFactory implements ThreadFactory {
    public final int kind;

    public NetShareThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "NetShareHeartbeat");
                // A daemon thread doesn't keep the JVM alive, so an executor left running won't
                // block process exit.
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "NetSharePush");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                Thread thread = new Thread(runnable, "NetShareWriteWatchdog");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "NetShareSend");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
