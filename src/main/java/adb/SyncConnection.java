package adb;

import app.gallarel.net.NetShareUtils;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.DigestInputStream;
import java.util.Arrays;

/**
 * 表示通过ADB协议与设备进行文件同步操作的连接类。
 * 该类封装了通过SYNC服务进行文件推送和拉取等操作。
 */
public final class SyncConnection implements AutoCloseable {

    public final Socket socket;
    public final InputStream input;
    public final OutputStream out;
    public final ByteArrayOutputStream buffer;
    public final int localId;
    public final int remoteId;

    public SyncConnection(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(120000);
            this.socket = socket;

            InputStream inputStream = this.socket.getInputStream();
            this.input = inputStream;

            this.out = this.socket.getOutputStream();
            this.buffer = new ByteArrayOutputStream();

            synchronized (this.out) {
                String connectData = "host::";
                byte[] connectBytes = connectData.getBytes(Charsets.UTF_8);
                byte[] connectMsg = AdbHelper.buildMessage(
                        1314410051, // CNXN
                        16777216,   // 协议版本
                        1048576,    // 最大负载长度
                        connectBytes
                );
                this.out.write(connectMsg);
                this.out.flush();
            }

            MessageHeader header = AdbHelper.readMessage(this.input);
            if (header.cmd == 1213486401) { // AUTH
                // 要求授权的车机对每条新连接都先发 AUTH：与 shell 连接走同一授权流程（含读完 CNXN）
                new AdbConnection(host, port, this.socket).handleAuth(header);
            } else {
                if (header.cmd != 1314410051) {
                    throw new ProtocolException("握手失败 cmd=0x" + Integer.toHexString(header.cmd), 0);
                }
                if (header.len > 0) {
                    AdbHelper.readFully(this.input, new byte[header.len]);
                }
            }

            this.localId = 2;
            synchronized (this.out) {
                String syncData = "sync:";
                byte[] syncBytes = syncData.getBytes(Charsets.UTF_8);
                byte[] openMsg = AdbHelper.buildMessage(
                        1313165391, // OPEN
                        this.localId,
                        0,
                        syncBytes
                );
                this.out.write(openMsg);
                this.out.flush();
            }

            MessageHeader openHeader;
            while (true) {
                openHeader = AdbHelper.readMessage(this.input);
                if (openHeader.cmd == 1163086915) { // CLSE
                    throw new ProtocolException("sync 流被对端关闭");
                }
                if (openHeader.cmd == 1163154007) { // WRTE
                    byte[] msgData;
                    if (openHeader.len > 0) {
                        byte[] msgBuf = new byte[openHeader.len];
                        AdbHelper.readFully(this.input, msgBuf);
                        msgData = msgBuf;
                    } else {
                        msgData = new byte[0];
                    }
                    synchronized (this.out) {
                        byte[] okMsg = AdbHelper.buildMessage(
                                1497451343, // OKAY
                                this.localId,
                                openHeader.arg0,
                                new byte[0]
                        );
                        this.out.write(okMsg);
                        this.out.flush();
                    }
                    this.buffer.write(msgData);
                } else {
                    if (openHeader.cmd == 1497451343) { // OKAY
                        break;
                    }
                    if (openHeader.len > 0) {
                        AdbHelper.readFully(this.input, new byte[openHeader.len]);
                    }
                }
            }
            this.remoteId = openHeader.arg0;
        } catch (Throwable e) {
            // 连接、授权或打开 sync 失败：关闭已打开的套接字再抛出
            socket.close();
            throw e;
        }
    }

    public static void pushFile(SyncConnection conn, DigestInputStream fdIn, long fileSize, int mode, Function2<Object, Object, Object> listener) throws IOException {
        String modeStr = "/data/local/tmp/consumer.apk," + String.format("%04o", mode);
        String header = modeStr + "\u0000";
        byte[] payload = header.getBytes(Charsets.UTF_8);
        byte[] sendCmd = "SEND".getBytes(Charsets.UTF_8);
        byte[] sendMsg = buildPacket(sendCmd, payload);
        conn.sendData(sendMsg);

        byte[] buf = new byte[65536];
        long totalSent = 0;
        while (true) {
            int n = fdIn.read(buf);
            if (n == -1) {
                break;
            }
            byte[] dataCmd = "DATA".getBytes(Charsets.UTF_8);
            byte[] dataMsg = buildPacket(dataCmd, Arrays.copyOfRange(buf, 0, n));
            conn.sendData(dataMsg);
            totalSent += n;
            if (listener != null) {
                listener.invoke(totalSent, fileSize > 0 ? fileSize : totalSent);
            }
        }

        int seconds = (int) (System.currentTimeMillis() / 1000);
        int mtime = seconds & Integer.MAX_VALUE;
        byte[] mtimeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mtime).array();
        byte[] donePayload = "DONE".getBytes(Charsets.UTF_8);
        byte[] doneMsg = buildPacket(donePayload, mtimeBytes);
        conn.sendData(doneMsg);

        int off = 0;
        while (true) {
            byte[] bufArray = conn.buffer.toByteArray();
            if (bufArray.length - off >= 8) {
                String reply = new String(Arrays.copyOfRange(bufArray, off, off + 4), Charsets.US_ASCII);
                int slen = ByteBuffer.wrap(Arrays.copyOfRange(bufArray, off + 4, off + 8)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (bufArray.length - off >= slen + 8) {
                    byte[] dat = Arrays.copyOfRange(bufArray, off + 8, off + 8 + slen);
                    off += slen + 8;
                    if (reply.equals("OKAY")) {
                        return;
                    }
                    if (reply.equals("FAIL")) {
                        throw new IOException("车机返回 FAIL: " + new String(dat, Charsets.UTF_8));
                    }
                    Log.w("AdbToolbox", "sync 忽略中间消息 cmd=" + reply);
                    continue;
                }
            }
            conn.readAndAck();
        }
    }

    public static byte[] buildPacket(byte[] cmd, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(payload.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(cmd);
        packet.putInt(payload.length);
        packet.put(payload);
        return packet.array();
    }

    public final byte[] pullFile(String path) throws IOException {
        byte[] recvCmd = "RECV".getBytes(Charsets.UTF_8);
        byte[] payload = path.getBytes(Charsets.UTF_8);
        byte[] recvMsg = buildPacket(recvCmd, payload);
        sendData(recvMsg);

        ByteArrayOutputStream fileData = new ByteArrayOutputStream();
        int offset = 0;

        while (true) {
            byte[] buffer = this.buffer.toByteArray();
            Pair<String, byte[]> parsedMsg = null;
            if (buffer.length - offset >= 8) {
                String cmd = new String(Arrays.copyOfRange(buffer, offset, offset + 4), Charsets.US_ASCII);
                int slen = ByteBuffer.wrap(buffer, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (slen >= 0 && slen <= 67108864) {
                    if (buffer.length - offset >= slen + 8) {
                        byte[] data = Arrays.copyOfRange(buffer, offset + 8, offset + 8 + slen);
                        parsedMsg = new Pair<String, byte[]>(cmd, data);
                    }
                } else {
                    throw new ProtocolException("sync 消息长度异常 slen=" + slen + " cmd=" + cmd, 0);
                }
            }

            if (parsedMsg != null) {
                String cmd = parsedMsg.getFirst();
                byte[] data = parsedMsg.getSecond();
                offset += data.length + 8;

                switch (cmd.hashCode()) {
                    case 2090922:
                        if (cmd.equals("DATA")) {
                            fileData.write(data);
                            continue;
                        }
                        break;
                    case 2104194:
                        if (cmd.equals("DONE")) {
                            return fileData.toByteArray();
                        }
                        break;
                    case 2150174:
                        if (cmd.equals("FAIL")) {
                            throw new IOException("车机返回 FAIL: " + new String(data, Charsets.UTF_8) + "（" + path + "）");
                        }
                        break;
                }
                Log.w("AdbToolbox", "sync pull 忽略消息 cmd=" + cmd);
            } else {
                readAndAck();
            }
        }
    }

    public final void readAndAck() throws IOException {
        byte[] skip;
        byte[] data;
        MessageHeader header = AdbHelper.readMessage(this.input);
        if (header.cmd == 1163086915) { // CLSE
            throw new ProtocolException("sync 流在等待响应时被关闭");
        }
        if (header.cmd == 1163154007) { // WRTE
            if (header.len > 0) {
                data = new byte[header.len];
                AdbHelper.readFully(this.input, data);
            } else {
                data = new byte[0];
            }
            synchronized (this.out) {
                byte[] okMsg = AdbHelper.buildMessage(
                        1497451343, // OKAY
                        this.localId,
                        header.arg0,
                        new byte[0]
                );
                this.out.write(okMsg);
                this.out.flush();
            }
            this.buffer.write(data);
            return;
        }
        if (header.cmd == 1497451343) { // OKAY
            return;
        }
        if (header.len > 0) {
            skip = new byte[header.len];
            AdbHelper.readFully(this.input, skip);
        }
    }

    public void close() {
        if (this.socket.isClosed()) {
            return;
        }
        try {
            this.socket.close();
        } catch (Throwable e) {
            NetShareUtils.toFailure(e);
        }
    }

    public final void sendData(byte[] payload) throws IOException {
        synchronized (this.out) {
            byte[] msg = AdbHelper.buildMessage(
                    1163154007, // WRTE
                    this.localId,
                    this.remoteId,
                    payload
            );
            this.out.write(msg);
            this.out.flush();
        }

        MessageHeader header;
        while (true) {
            header = AdbHelper.readMessage(this.input);
            if (header.cmd == 1163086915) { // CLSE
                throw new ProtocolException("sync 流在 WRTE 期间被关闭");
            }
            if (header.cmd == 1497451343) { // OKAY
                return;
            }
            if (header.cmd == 1163154007) { // WRTE
                break;
            }
            if (header.len > 0) {
                byte[] skip = new byte[header.len];
                AdbHelper.readFully(this.input, skip);
            }
        }

        byte[] ackData;
        if (header.len > 0) {
            ackData = new byte[header.len];
            AdbHelper.readFully(this.input, ackData);
        } else {
            ackData = new byte[0];
        }
        synchronized (this.out) {
            byte[] okMsg = AdbHelper.buildMessage(
                    1497451343, // OKAY
                    this.localId,
                    header.arg0,
                    new byte[0]
            );
            this.out.write(okMsg);
            this.out.flush();
        }
        this.buffer.write(ackData);
    }
}
