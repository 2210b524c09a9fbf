/*
 * Callback given to SocketSession.sendTextAsync that closes the session when a write fails, with a
 * close reason chosen by kind. Kind 0 comes from the heartbeat sweep. Kinds 1, 2 and 4 come from
 * BroadcastTask kinds 0, 1 and other values. Kind 3 comes from the two-argument constructor.
 */
package app.net;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.gallarel.net.NetShareUtils;

/**
 * 写入失败时关闭对应会话的回调。
 */
public final class WriteFailureHandler implements Function0<Unit> {
    public final int kind;
    public final SocketSession session;

    public WriteFailureHandler(SocketSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0:
                session.close("\u5199\u5fc3\u8df3\u5931\u8d25");
                break;
            case 1:
                session.close("\u5199\u72b6\u6001\u6d88\u606f\u5931\u8d25");
                break;
            case 2:
                session.close("\u5199\u4f4d\u7f6e\u5e27\u5931\u8d25");
                break;
            case 3:
                // Kind 3 turns any exception from close into a Failure. The other kinds let such
                // an exception reach the caller.
                try {
                    session.close("\u5199\u5171\u4eab\u72b6\u6001\u5931\u8d25");
                } catch (Throwable t) {
                    NetShareUtils.toFailure(t);
                }
                break;
            default:
                session.close("\u5199\u5171\u4eab\u72b6\u6001\u5931\u8d25");
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * The server argument is not kept; only the session and kind 3 are stored.
     */
    public WriteFailureHandler(NetShareServer server, SocketSession session) {
        this.kind = 3;
        this.session = session;
    }
}
