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
            case 16:
                // Update download progress while the total size is unknown.
                ((android.widget.TextView) this.first).setText("已下载 " + app.update.UpdateManager.formatSize(((kotlin.jvm.internal.Ref.LongRef) this.second).element));
                return;
            case 8: {
                // Toolbox, off the UI thread: over the USB adb channel, read the car's IPv4 addresses, switch its
                // adbd to tcpip:5555 and check that one of the addresses answers there.
                com.seldanex.provider.OperatorToolboxActivity activity = (com.seldanex.provider.OperatorToolboxActivity) this.first;
                android.hardware.usb.UsbDevice device = (android.hardware.usb.UsbDevice) this.second;
                kotlin.jvm.internal.Ref.ObjectRef errorState = new kotlin.jvm.internal.Ref.ObjectRef();
                kotlin.jvm.internal.Ref.ObjectRef addressState = new kotlin.jvm.internal.Ref.ObjectRef();
                java.util.List<String> addresses = new java.util.ArrayList<>();
                addressState.element = addresses;
                String verified = null;
                try {
                    android.hardware.usb.UsbManager manager = (android.hardware.usb.UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
                    android.hardware.usb.UsbInterface usbInterface = adb.AdbKeyUtil.findAdbInterface(device);
                    android.hardware.usb.UsbDeviceConnection connection = manager.openDevice(device);
                    if (usbInterface == null || connection == null) {
                        throw new java.io.IOException("无法打开车机的 USB 调试接口");
                    }
                    adb.UsbAdbConnection usbAdb = new adb.UsbAdbConnection(activity, connection, usbInterface);
                    try {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("inet (\\d+\\.\\d+\\.\\d+\\.\\d+)/").matcher(usbAdb.execute("ip -4 addr"));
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
                            adb.ConnectionState state = adb.AdbHelper.probeHost(ip, 5555, 2000).status;
                            if (state == adb.ConnectionState.READY || state == adb.ConnectionState.AUTH_REQUIRED) {
                                verified = ip + ":5555";
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    errorState.element = "USB 开启无线 ADB 失败：" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
                activity.runOnMain(new app.toolbox.install.StatusUpdateAction(verified, activity, errorState, addressState));
                return;
            }
            case 10: {
                // Toolbox install refresher on the UI thread: mirrors installProgress/installStatus into the rows
                // and the status line while an install runs.
                com.seldanex.provider.OperatorToolboxActivity activity = (com.seldanex.provider.OperatorToolboxActivity) this.first;
                activity.prepareRefresh();
                if (com.seldanex.provider.OperatorToolboxActivity.installStatus != null) {
                    activity.handler.postDelayed(this, 500);
                }
                return;
            }
            case 12: {
                // NetShareServer's accept loop ("NetShareAccept"): each client gets its own daemon thread that
                // does the handshake (read timeout 10 s) and then reads its frames.
                app.net.NetShareServer server = (app.net.NetShareServer) this.first;
                java.net.ServerSocket serverSocket = (java.net.ServerSocket) this.second;
                while (server.serverRunning) {
                    try {
                        java.net.Socket socket = serverSocket.accept();
                        socket.setSoTimeout(10000);
                        socket.setTcpNoDelay(true);
                        app.net.SocketSession session = new app.net.SocketSession(server, socket);
                        Thread thread = new Thread(session::serve, "NetShareConn");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (java.io.IOException e) {
                        if (serverSocket.isClosed()) {
                            break;
                        }
                    }
                }
                try {
                    serverSocket.close();
                } catch (java.io.IOException e) {
                    e.getMessage();
                }
                return;
            }
            case 21:
                // LocationTracker.timeoutTask: frames stalled for 1 s, send the one held back.
                ((app.location.LocationTracker) this.first).flushPendingFrame();
                return;
            case 2:
                // On the main thread: hand a license-server result (a JSONObject or a Failure) to the callback.
                ((kotlin.jvm.functions.Function1) this.first).invoke(new app.result.ResultWrapper(this.second));
                return;
            case 6: {
                // On the UI thread: the purchase guide's product configuration arrived; show its steps, plans and
                // grant info.
                com.seldanex.core.license.ui.PurchaseGuideActivity activity = (com.seldanex.core.license.ui.PurchaseGuideActivity) this.first;
                activity.ProductConfig_productConfig = (com.seldanex.core.license.model.ProductConfig) this.second;
                activity.renderSteps();
                activity.renderExpireReminder();
                return;
            }
            case 9:
                // On the promo QR screen's UI thread: its sharer registration finished; go on to the promo link, or
                // show that the registration failed.
                ((com.seldanex.provider.PromoQrActivity) this.second).refreshPromoQr();
                return;
            case 14: {
                // On the sharer centre's UI thread: a sharer result arrived; load the centre page, or show why not.
                com.seldanex.provider.sharer.SharerCenterActivity activity = (com.seldanex.provider.sharer.SharerCenterActivity) this.second;
                Throwable error = app.result.ResultWrapper.exceptionOf(((app.result.ResultWrapper) this.first).value);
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
