/*
 * Sink through which sharing components report status, errors, connection resets and location
 * frames to the current screen.
 */
package app.toolbox.install;

import com.seldanex.core.protocol.LocationFrame;

/**
 * 共享过程的状态消息与位置帧回调。
 */
public interface ShareCallbacks {
    void showStatus(String phase);

    void showError(String reason);

    void resetConnection();

    void sendFrame(LocationFrame frame);
}
