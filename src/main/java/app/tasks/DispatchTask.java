package app.tasks;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.seldanex.core.license.model.ProductConfig;
import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.provider.OperatorToolboxActivity;
import com.seldanex.provider.PromoQrActivity;
import com.seldanex.provider.sharer.SharerCenterActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adb.AdbHelper;
import adb.AdbKeyUtil;
import adb.ConnectionState;
import adb.UsbAdbConnection;
import app.location.LocationTracker;
import app.net.NetShareServer;
import app.net.SocketSession;
import app.result.ResultWrapper;
import app.toolbox.install.StatusUpdateAction;
import app.update.UpdateManager;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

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
            case 16:
                // Update download progress while the total size is unknown.
                ((TextView) this.first).setText("已下载 " + UpdateManager.formatSize(((Ref.LongRef) this.second).element));
                return;
            case 8: {
                // Toolbox, off the UI thread: over the USB adb channel, read the car's IPv4 addresses, switch its
                // adbd to tcpip:5555 and check that one of the addresses answers there.
                OperatorToolboxActivity activity = (OperatorToolboxActivity) this.first;
                UsbDevice device = (UsbDevice) this.second;
                Ref.ObjectRef errorState = new Ref.ObjectRef();
                Ref.ObjectRef addressState = new Ref.ObjectRef();
                List<String> addresses = new ArrayList<>();
                addressState.element = addresses;
                String verified = null;
                try {
                    UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                    UsbInterface usbInterface = AdbKeyUtil.findAdbInterface(device);
                    UsbDeviceConnection connection = manager.openDevice(device);
                    if (usbInterface == null || connection == null) {
                        throw new IOException("无法打开车机的 USB 调试接口");
                    }
                    UsbAdbConnection usbAdb = new UsbAdbConnection(activity, connection, usbInterface);
                    try {
                        Matcher m = Pattern.compile("inet (\\d+\\.\\d+\\.\\d+\\.\\d+)/").matcher(usbAdb.execute("ip -4 addr"));
                        while (m.find()) {
                            if (!m.group(1).startsWith("127.")) {
                                addresses.add(m.group(1));
                            }
                        }
                        try {
                            usbAdb.execute("tcpip:5555");
                        } catch (Exception restarting) {
                            // adbd restarts on tcpip and may drop the channel before it answers
                        }
                    } finally {
                        usbAdb.close();
                    }
                    for (int attempt = 0; attempt < 5 && verified == null && !addresses.isEmpty(); attempt++) {
                        Thread.sleep(1500);
                        for (String ip : addresses) {
                            ConnectionState state = AdbHelper.probeHost(ip, 5555, 2000).status;
                            if (state == ConnectionState.READY || state == ConnectionState.AUTH_REQUIRED) {
                                verified = ip + ":5555";
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    errorState.element = "USB 开启无线 ADB 失败：" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
                activity.runOnMain(new StatusUpdateAction(verified, activity, errorState, addressState));
                return;
            }
            case 10: {
                // Toolbox install refresher on the UI thread: mirrors installProgress/installStatus into the rows
                // and the status line while an install runs.
                OperatorToolboxActivity activity = (OperatorToolboxActivity) this.first;
                activity.prepareRefresh();
                if (OperatorToolboxActivity.installStatus != null) {
                    activity.handler.postDelayed(this, 500);
                }
                return;
            }
            case 12: {
                // NetShareServer's accept loop ("NetShareAccept"): each client gets its own daemon thread that
                // does the handshake (read timeout 10 s) and then reads its frames.
                NetShareServer server = (NetShareServer) this.first;
                ServerSocket serverSocket = (ServerSocket) this.second;
                while (server.serverRunning) {
                    try {
                        Socket socket = serverSocket.accept();
                        socket.setSoTimeout(10000);
                        socket.setTcpNoDelay(true);
                        SocketSession session = new SocketSession(server, socket);
                        Thread thread = new Thread(session::serve, "NetShareConn");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        if (serverSocket.isClosed()) {
                            break;
                        }
                    }
                }
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.getMessage();
                }
                return;
            }
            case 21:
                // LocationTracker.timeoutTask: frames stalled for 1 s, send the one held back.
                ((LocationTracker) this.first).flushPendingFrame();
                return;
            case 2:
                // On the main thread: hand a license-server result (a JSONObject or a Failure) to the callback.
                ((Function1) this.first).invoke(new ResultWrapper(this.second));
                return;
            case 6: {
                // On the UI thread: the purchase guide's product configuration arrived; show its steps, plans and
                // grant info.
                PurchaseGuideActivity activity = (PurchaseGuideActivity) this.first;
                activity.productConfig = (ProductConfig) this.second;
                activity.renderSteps();
                activity.renderExpireReminder();
                return;
            }
            case 9:
                // On the promo QR screen's UI thread: its sharer registration finished; go on to the promo link, or
                // show that the registration failed.
                ((PromoQrActivity) this.second).refreshPromoQr();
                return;
            case 14: {
                // On the sharer centre's UI thread: a sharer result arrived; load the centre page, or show why not.
                SharerCenterActivity activity = (SharerCenterActivity) this.second;
                Throwable error = ResultWrapper.exceptionOf(((ResultWrapper) this.first).value);
                if (error == null) {
                    activity.loadCenter();
                } else {
                    activity.statusText.setText("共享端中心打开失败：" + error.getMessage());
                }
                return;
            }
            default:
                throw new IllegalStateException("DispatchTask kind " + this.kind);
        }
    }
}
