/*
 * Stand-in for a car head unit's adbd (the ADB daemon a device can't be had for here): a small TCP server on
 * 127.0.0.1 speaking the ADB wire protocol the toolbox's own client uses (CNXN, AUTH, OPEN shell:/sync:, WRTE/OKAY/CLSE,
 * sync SEND/DATA/DONE/RECV). In secure mode it asks for the client's key like the unit's "Allow USB debugging?"
 * dialog and trusts it after the user's "allow" (kept in data/misc/adb/adb_keys); shell commands run in Shell
 * against a sandbox folder that stands for the unit's file system. The system installer's confirmation of an install
 * is asked on the console too, or, when open, given by itself after a moment. The app reaches it only through the toolbox's
 * host/port (scan or typed), never a fixed address.
 * Start: stubs/run adbd [port] [sandbox-dir] [open]   (open = no authorization asked, like ro.adb.secure=0, and
 * installs confirmed by themselves)
 */
package stubs.adbd;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class Adbd implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43,
            WRTE = 0x45545257;
    static final int MAX_DATA = 1024 * 1024, SYNC_CHUNK = 64 * 1024;
    static final byte[] NONE = new byte[0];
    /** DigestInfo prefix of SHA-1: adbd signs the 20-byte token as if it were the digest. */
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00,
            0x04, 0x14};
    static final String BANNER = "device::ro.product.name=headunit;ro.product.model=adbd-stand-in;ro.product.device=headunit;";

    public final File sandbox;
    public final boolean secure;
    public final Shell shell;
    /** The user's answer to "Allow USB debugging?" for a new key; null asks on the console. */
    public volatile Predicate<String> allow;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    public Adbd(int port, File sandbox, boolean secure) throws IOException {
        this.sandbox = sandbox;
        this.secure = secure;
        this.shell = new Shell(sandbox);
        shell.open = !secure;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "adbd-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "adbd-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static final class Msg {
        int cmd, arg0, arg1;
        byte[] data;
    }

    private static Msg read(DataInputStream in) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int len = b.getInt();
        b.getInt();
        if (b.getInt() != ~m.cmd || len < 0 || len > MAX_DATA) throw new IOException("bad message header");
        m.data = new byte[len];
        in.readFully(m.data);
        return m;
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    /** WRTE on a stream, then waits for the client's OKAY. */
    private static void write(DataInputStream in, OutputStream out, int local, int remote, byte[] data) throws IOException {
        send(out, WRTE, local, remote, data);
        while (read(in).cmd != OKAY) {
            // the client sends nothing else while it reads a reply
        }
    }

    private static String text(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (read(in).cmd != CNXN) {
                // nothing is served before the client's CNXN
            }
            if (secure && !authorize(in, out)) return;
            send(out, CNXN, 0x01000000, MAX_DATA, BANNER.getBytes(StandardCharsets.UTF_8));
            Map<Integer, Sync> syncs = new HashMap<>();
            int nextId = 1;
            while (true) {
                Msg m = read(in);
                if (m.cmd == OPEN) {
                    String service = text(m.data);
                    int local = nextId++;
                    if (service.startsWith("shell:")) {
                        send(out, OKAY, local, m.arg0, NONE);
                        System.out.println("adbd shell: " + service.substring(6));
                        byte[] output = shell.run(service.substring(6));
                        for (int off = 0; off < output.length; off += SYNC_CHUNK) {
                            write(in, out, local, m.arg0, Arrays.copyOfRange(output, off, Math.min(output.length, off + SYNC_CHUNK)));
                        }
                        send(out, CLSE, local, m.arg0, NONE);
                    } else if (service.equals("sync:")) {
                        send(out, OKAY, local, m.arg0, NONE);
                        syncs.put(local, new Sync(in, out, local, m.arg0));
                    } else {
                        send(out, CLSE, 0, m.arg0, NONE);
                    }
                } else if (m.cmd == WRTE) {
                    send(out, OKAY, m.arg1, m.arg0, NONE);
                    Sync sync = syncs.get(m.arg1);
                    if (sync != null) sync.feed(m.data);
                } else if (m.cmd == CLSE) {
                    syncs.remove(m.arg1);
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** Token, signatures, then the public key and the user's answer; false when the client gave up. */
    private boolean authorize(DataInputStream in, OutputStream out) throws IOException {
        byte[] token = new byte[20];
        random.nextBytes(token);
        send(out, AUTH, 1, 0, token);
        while (true) {
            Msg m = read(in);
            if (m.cmd != AUTH) continue;
            if (m.arg0 == 2 && trusted(token, m.data)) return true;
            if (m.arg0 == 3) {
                String key = text(m.data);
                if (ask(key)) {
                    File keys = new File(sandbox, "data/misc/adb/adb_keys");
                    keys.getParentFile().mkdirs();
                    Files.write(keys.toPath(), (key + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    return true;
                }
            }
            random.nextBytes(token);
            send(out, AUTH, 1, 0, token);
        }
    }

    private boolean ask(String key) {
        Predicate<String> answer = allow;
        if (answer != null) return answer.test(key);
        return yes("allow debugging from " + key.substring(key.indexOf(' ') + 1));
    }

    /** A question to the user at the unit, answered on the console. */
    static boolean yes(String question) {
        synchronized (System.in) {
            System.out.println("adbd: " + question + "? [y/N]");
            try {
                StringBuilder line = new StringBuilder();
                for (int c = System.in.read(); c >= 0 && c != '\n'; c = System.in.read()) line.append((char) c);
                return line.toString().trim().equalsIgnoreCase("y");
            } catch (IOException e) {
                return false;
            }
        }
    }

    private boolean trusted(byte[] token, byte[] signature) {
        File keys = new File(sandbox, "data/misc/adb/adb_keys");
        if (!keys.isFile()) return false;
        try {
            for (String line : Files.readAllLines(keys.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty()) continue;
                Signature verify = Signature.getInstance("NONEwithRSA");
                verify.initVerify(publicKey(line));
                verify.update(SHA1_DIGEST_INFO);
                verify.update(token);
                if (verify.verify(signature)) return true;
            }
        } catch (Exception e) {
            // a signature of another form or a damaged key line is not trusted
        }
        return false;
    }

    /** "base64(RSAPublicKey struct) name": word count, n0inv, n and rr little-endian, then the exponent. */
    static PublicKey publicKey(String line) throws Exception {
        String b64 = line.trim().split(" ")[0];
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(b64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] n = new byte[words * 4];
        b.get(n);
        for (int i = 0; i < n.length / 2; i++) {
            byte t = n[i];
            n[i] = n[n.length - 1 - i];
            n[n.length - 1 - i] = t;
        }
        b.position(b.position() + words * 4);
        int e = b.getInt();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(e)));
    }

    /** One sync: stream; requests may span several WRTEs. */
    private final class Sync {
        final DataInputStream in;
        final OutputStream out;
        final int local, remote;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        ByteArrayOutputStream file;
        String path;

        Sync(DataInputStream in, OutputStream out, int local, int remote) {
            this.in = in;
            this.out = out;
            this.local = local;
            this.remote = remote;
        }

        void feed(byte[] data) throws IOException {
            pending.write(data);
            byte[] b = pending.toByteArray();
            int off = 0;
            while (b.length - off >= 8) {
                String id = new String(b, off, 4, StandardCharsets.US_ASCII);
                int len = ByteBuffer.wrap(b, off + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (id.equals("DONE")) {
                    off += 8;
                    done();
                    continue;
                }
                if (b.length - off - 8 < len) break;
                byte[] body = Arrays.copyOfRange(b, off + 8, off + 8 + len);
                off += 8 + len;
                if (id.equals("SEND")) {
                    String spec = new String(body, StandardCharsets.UTF_8);
                    path = spec.substring(0, spec.lastIndexOf(','));
                    file = new ByteArrayOutputStream();
                } else if (id.equals("DATA") && file != null) {
                    file.write(body);
                } else if (id.equals("RECV")) {
                    recv(shell.file(new String(body, StandardCharsets.UTF_8), shell.root));
                }
            }
            pending.reset();
            pending.write(b, off, b.length - off);
        }

        private void done() throws IOException {
            if (file == null) return;
            File target = shell.file(path, shell.root);
            System.out.println("adbd sync: SEND " + path + " (" + file.size() + " bytes)");
            try {
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), file.toByteArray());
                reply("OKAY", NONE);
            } catch (IOException e) {
                reply("FAIL", ("couldn't create file: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
            file = null;
        }

        private void recv(File source) throws IOException {
            if (!source.isFile()) {
                reply("FAIL", "No such file or directory".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = Files.readAllBytes(source.toPath());
            for (int off = 0; off < data.length; off += SYNC_CHUNK) {
                reply("DATA", Arrays.copyOfRange(data, off, Math.min(data.length, off + SYNC_CHUNK)));
            }
            reply("DONE", NONE);
        }

        private void reply(String id, byte[] body) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
            write(in, out, local, remote, b.array());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        File sandbox = new File(args.length > 1 ? args[1] : "target/adbd-sandbox");
        boolean secure = !(args.length > 2 && args[2].equals("open"));
        Adbd adbd = new Adbd(port, sandbox, secure);
        System.out.println("adbd stand-in on 127.0.0.1:" + adbd.getPort() + ", sandbox " + sandbox.getAbsolutePath()
                + (secure ? ", asks to allow each new key and to confirm each install" : ", open (no authorization, installs confirmed)"));
        Thread.currentThread().join();
    }
}
