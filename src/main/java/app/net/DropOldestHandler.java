package app.net;

import android.util.Log;

import app.gallarel.net.NetShareUtils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class DropOldestHandler implements RejectedExecutionHandler {
    public final SocketSession session;

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        SocketSession socketSession = session;
        socketSession.idleSince += 1L;
        // idleSince counts drops. It is logged on the 1st drop and on every 20th after that.
        if (socketSession.idleSince == 1L || socketSession.idleSince % 20L == 0L) {
            Log.w("GallaRelNet", "net: " + socketSession.remoteAddress + " 发送跟不上（累计丢帧 " + socketSession.idleSince + "）→ 丢弃最旧帧保最新");
        }
        threadPoolExecutor.getQueue().poll();
        try {
            threadPoolExecutor.getQueue().offer(runnable);
        } catch (Throwable t) {
            NetShareUtils.toFailure(t);
        }
    }

    public DropOldestHandler(SocketSession socketSession) {
        this.session = socketSession;
    }
}
