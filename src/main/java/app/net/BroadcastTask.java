/*
 * Sends one prebuilt text message to every connected client of a NetShareServer, and runs on the
 * server's push executor. kind only decides which WriteFailureHandler variant each send gets. That
 * in turn decides the close reason recorded when a write fails.
 */
package app.net;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class BroadcastTask implements Runnable {
    public final NetShareServer owner;
    public final String message;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // toList copies the current client list, so sessions that join or close during the
                // loop don't change who receives this message.
                for (SocketSession socketSession : (List<SocketSession>) CollectionsKt.toList(owner.clients)) {
                    socketSession.sendTextAsync(message, new WriteFailureHandler(socketSession, 1));
                }
                break;
            case 1:
                for (SocketSession socketSession : (List<SocketSession>) CollectionsKt.toList(owner.clients)) {
                    socketSession.sendTextAsync(message, new WriteFailureHandler(socketSession, 2));
                }
                break;
            default:
                // Any kind other than 0 or 1 uses handler kind 4. broadcastSharing passes 2, so it
                // ends up here.
                for (SocketSession socketSession : (List<SocketSession>) CollectionsKt.toList(owner.clients)) {
                    socketSession.sendTextAsync(message, new WriteFailureHandler(socketSession, 4));
                }
                break;
        }
    }

    public BroadcastTask(NetShareServer owner, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.message = message;
    }
}
