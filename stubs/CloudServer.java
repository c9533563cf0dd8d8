/*
 * Stand-in for the cloud server that commands the devices: just enough of it for libcopen
 * (stubs/copen.c) to run against. One text line a frame, both ways: "<cmd> <frameId> <data as hex>".
 * It acks (cmd 0) each device frame but heartbeats (2) and replies to its own pushes; a push is
 * typed on stdin as "<cmd> <hex>" and goes to the device that connected last.
 * Run: java stubs/CloudServer.java PORT (0: a free port); it listens on loopback.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {
    private static final Set<Long> pushes = ConcurrentHashMap.newKeySet();
    private static volatile PrintWriter device;
    // the frameIds of pushes start here, apart from the device's own
    private static long lastPush = 1 << 20;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        Thread console = new Thread(CloudServer::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] push = line.trim().split("\\s+");
                PrintWriter out = device;
                if (!line.matches("\\s*[1-9]\\d*(\\s+([0-9a-fA-F]{2})*)?\\s*")) {
                    System.out.println("push: <cmd> <hex>");
                } else if (out == null) {
                    System.out.println("no device connected");
                } else {
                    pushes.add(++lastPush);
                    send(out, push[0] + " " + lastPush + " " + (push.length > 1 ? push[1] : ""));
                }
            }
        } catch (IOException e) {
            System.out.println("console closed: " + e);
        }
    }

    private static void serve(Socket socket) {
        boolean authorized = false;
        PrintWriter out = null;
        try (socket; BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            device = out;
            System.out.println("device connected from port " + socket.getPort());
            for (String line; (line = in.readLine()) != null; ) {
                String[] frame = line.trim().split("\\s+");
                long id = Long.parseLong(frame[1]);
                byte[] data = HexFormat.of().parseHex(frame.length > 2 ? frame[2] : "");
                if (pushes.remove(id)) {
                    System.out.println("reply " + line);
                    continue;
                }
                System.out.println("got " + line);
                if (frame[0].equals("2")) {
                    continue;
                }
                if (frame[0].equals("1")) {
                    String[] codeKey = new String(data, StandardCharsets.UTF_8).split(",", 2);
                    authorized = codeKey[0].matches("[0-9a-fA-F]{16}") && codeKey.length > 1 && !codeKey[1].isEmpty();
                }
                send(out, "0 " + id + (authorized ? " 01" : " 00"));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("bad frame or connection: " + e);
        }
        if (device == out) {
            device = null;
        }
        System.out.println("device disconnected");
    }

    private static void send(PrintWriter out, String line) {
        synchronized (out) {
            out.println(line);
        }
        System.out.println("sent " + line);
    }
}
