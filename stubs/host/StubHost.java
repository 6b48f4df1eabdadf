/*
 * Stand-in for the PC host program, which this project can't have: a small working replacement that
 * speaks the phone's link protocol (4-byte big-endian length, kind byte 0 = JSON text / 1 = binary,
 * payload) on one TCP connection at a time. It checks the connect password, echoes heartbeats, stores
 * files it receives, sends a stream file it is given, prints every frame, and takes operator lines
 * (kick, silent, talk, busy, send {json}, stream PATH, quit) on standard input. It can also serve a
 * folder over HTTP (message list, update files). Tests start it in-process on a free port.
 */
package host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class StubHost {

    private final String password;
    private final File storeDir;
    private final List<String> texts = new ArrayList<>();
    private final List<byte[]> binaries = new ArrayList<>();
    private ServerSocket server;
    private volatile Socket client;
    private DataOutputStream out;
    private volatile boolean silent;
    private volatile boolean busy;
    private ByteArrayOutputStream incomingFile;
    private String streamPath;

    public StubHost(String password, File storeDir) {
        this.password = password;
        this.storeDir = storeDir;
    }

    /** Listens on 127.0.0.1 at the port (0 = a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "StubHost-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() {
        closeQuietly(client);
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "StubHost-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        log("phone connected from " + socket.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream socketOut = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
                if (frame[0] == 0) {
                    onText(socket, socketOut, new String(payload, StandardCharsets.UTF_8));
                } else {
                    onBinary(payload);
                }
            }
        } catch (Exception e) {
            log("link closed: " + e.getMessage());
        } finally {
            closeQuietly(socket);
            synchronized (this) {
                if (client == socket) {
                    client = null;
                }
            }
        }
    }

    private void onText(Socket socket, DataOutputStream socketOut, String text) throws Exception {
        synchronized (this) {
            texts.add(text);
        }
        log("got " + text);
        JSONObject message = new JSONObject(text);
        int act = message.optInt("act");
        if (silent) {
            return;
        }
        if (act == 1) {
            String status;
            synchronized (this) {
                boolean held = client != null && client != socket && !client.isClosed();
                status = busy || held ? "2" : password.equals(message.optString("password")) ? "1" : "4";
                if ("1".equals(status)) {
                    client = socket;
                    out = socketOut;
                }
            }
            writeFrame(socketOut, 0, new JSONObject().put("act", 1).put("status", status)
                    .put("serial", "STUB-HOST-1").put("ip", socket.getLocalAddress().getHostAddress())
                    .put("name", "Stub PC").put("model", "StubHost").toString().getBytes(StandardCharsets.UTF_8));
        } else if (act == 5) {
            onFileMessage(message);
        } else if (act == 6 && "start".equals(message.optString("cmd")) && streamPath != null) {
            sendStream(streamPath);
        }
    }

    private void onBinary(byte[] payload) throws IOException {
        synchronized (this) {
            binaries.add(payload);
        }
        int act = payload.length == 0 ? -1 : payload[0];
        if (act == 0) {
            if (!silent) {
                send(1, payload);
            }
        } else if (act == 5 && incomingFile != null) {
            incomingFile.write(payload, 1, payload.length - 1);
        } else if (act == 9) {
            showLiveFrame(payload);
        } else {
            log("got binary act " + act + ", " + payload.length + " bytes (" + binaries(act).size() + " so far)");
        }
    }

    /** act 5: header {name,size}, binary chunks, then {name,end:true}; the file is stored and acknowledged. */
    private void onFileMessage(JSONObject message) throws Exception {
        String name = new File(message.getString("name")).getName();
        if (!message.optBoolean("end")) {
            incomingFile = new ByteArrayOutputStream();
            return;
        }
        storeDir.mkdirs();
        Files.write(new File(storeDir, name).toPath(), incomingFile.toByteArray());
        log("stored " + name + " (" + incomingFile.size() + " bytes)");
        incomingFile = null;
        send(0, new JSONObject().put("act", 5).put("name", name).put("status", 1).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** act 9: a camera live frame (a JPEG after the act byte); the latest is shown as live.jpg in the store folder. */
    private void showLiveFrame(byte[] payload) throws IOException {
        storeDir.mkdirs();
        Files.write(new File(storeDir, "live.jpg").toPath(), Arrays.copyOfRange(payload, 1, payload.length));
        log("live frame " + binaries(9).size() + " shown as live.jpg (" + (payload.length - 1) + " bytes)");
    }

    /** Sends the file as act-6 binary frames of 1000 bytes each. */
    private void sendStream(String path) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        for (int offset = 0; offset < data.length; offset += 1000) {
            int length = Math.min(1000, data.length - offset);
            byte[] payload = new byte[length + 1];
            payload[0] = 6;
            System.arraycopy(data, offset, payload, 1, length);
            send(1, payload);
        }
        log("streamed " + data.length + " bytes");
    }

    /** An operator line: kick, silent, talk, busy, send {json}, stream PATH. */
    public void command(String line) {
        try {
            String[] parts = line.trim().split(" ", 2);
            switch (parts[0]) {
                case "kick":
                    send(0, new JSONObject().put("act", 1).put("status", "0").put("serial", "STUB-HOST-1")
                            .put("ip", client.getLocalAddress().getHostAddress()).put("name", "Stub PC")
                            .put("model", "StubHost").toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "silent":
                    silent = true;
                    break;
                case "talk":
                    silent = false;
                    break;
                case "busy":
                    busy = true;
                    break;
                case "send":
                    send(0, parts[1].getBytes(StandardCharsets.UTF_8));
                    break;
                case "stream":
                    streamPath = parts[1];
                    if (client != null) {
                        sendStream(streamPath);
                    }
                    break;
                default:
                    log("commands: kick | silent | talk | busy | send {json} | stream PATH | quit");
            }
        } catch (Exception e) {
            log(line + ": " + e);
        }
    }

    private synchronized void send(int kind, byte[] payload) throws IOException {
        if (client != null) {
            writeFrame(out, kind, payload);
        }
    }

    private static void writeFrame(DataOutputStream stream, int kind, byte[] payload) throws IOException {
        synchronized (stream) {
            stream.writeInt(payload.length + 1);
            stream.writeByte(kind);
            stream.write(payload);
            stream.flush();
        }
    }

    public synchronized List<String> texts() {
        return new ArrayList<>(texts);
    }

    public synchronized List<byte[]> binaries(int act) {
        List<byte[]> result = new ArrayList<>();
        for (byte[] payload : binaries) {
            if (payload.length > 0 && payload[0] == act) {
                result.add(payload);
            }
        }
        return result;
    }

    public boolean isClientConnected() {
        Socket socket = client;
        return socket != null && !socket.isClosed();
    }

    /** Polls the condition every 20 ms until it holds or the time is up; returns its last value. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
        }
        return true;
    }

    /** Serves the folder's files over HTTP on 127.0.0.1 (message list, update files). */
    public static HttpServer serveFolder(final File folder, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    /** The text of the connect QR code, in the form the app reads: {"ip","password"}. */
    static String qrText(String password) throws Exception {
        return new JSONObject().put("ip", "127.0.0.1").put("password", password).toString();
    }

    private static void printQr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        StringBuilder picture = new StringBuilder();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                picture.append(matrix.get(x, y) ? "##" : "  ");
            }
            picture.append('\n');
        }
        System.out.print(picture);
    }

    private static void log(String line) {
        System.out.println("[host] " + line);
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Arguments: [port] [password] [folder for received files] [http port] [http folder]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9530;
        String password = args.length > 1 ? args[1] : "1234";
        StubHost host = new StubHost(password, new File(args.length > 2 ? args[2] : "received"));
        log("listening on 127.0.0.1:" + host.start(port) + ", password " + password);
        if (args.length > 4) {
            serveFolder(new File(args[4]), Integer.parseInt(args[3]));
            log("serving " + args[4] + " on http://127.0.0.1:" + args[3] + "/");
        }
        log("QR text: " + qrText(password));
        printQr(qrText(password));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !"quit".equals(line.trim()); line = input.readLine()) {
            host.command(line);
        }
        host.stop();
        System.exit(0);
    }
}
