/*
 * Rejection policy for a session's send executor. When the queue is full it counts the drop on the
 * session and logs sparingly. It then discards the oldest queued task and enqueues the rejected
 * one, so the newest frame wins.
 */
package app.net;

import android.util.Log;

import app.gallarel.net.NetShareUtils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class DropOldestHandler implements RejectedExecutionHandler {
    public final SocketSession session;

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        session.droppedFrames += 1L;
        // droppedFrames counts drops. It is logged on the 1st drop and on every 20th after that.
        if (session.droppedFrames == 1L || session.droppedFrames % 20L == 0L) {
            Log.w("GallaRelNet", "net: " + session.remoteAddress + " 发送跟不上（累计丢帧 " + session.droppedFrames + "）→ 丢弃最旧帧保最新");
        }
        // Removing the head frees one slot for the rejected task. On an empty queue, poll just
        // returns null.
        threadPoolExecutor.getQueue().poll();
        try {
            threadPoolExecutor.getQueue().offer(runnable);
        } catch (Throwable t) {
            NetShareUtils.toFailure(t);
        }
    }

    public DropOldestHandler(SocketSession session) {
        this.session = session;
    }
}
