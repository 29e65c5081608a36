// Stand-in for the in-car display that WiFiDirectService feeds over Wi-Fi Direct: a TCP receiver
// (loopback, port 8988) taking one "upload|name|bytes" or "action|path|start|stop" per connection.
package stubs.device;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DisplayDevice {

    private static final int DEFAULT_PORT = 8988;
    private static final int READ_TIMEOUT_MS = 30_000;

    private final ServerSocket server;
    private final Path folder;
    private final List<String> actions = new ArrayList<>();
    private final Thread acceptor;

    private DisplayDevice(ServerSocket server, Path folder) {
        this.server = server;
        this.folder = folder;
        this.acceptor = new Thread(this::acceptLoop, "display-device");
        acceptor.setDaemon(true);
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free one) and saves uploads in folder; a null folder
     * means the avasystem.deviceDir property, else java.io.tmpdir/avasystem-device.
     */
    public static DisplayDevice start(int port, File folder) {
        Path dir = (folder != null ? folder : new File(System.getProperty("avasystem.deviceDir",
                new File(System.getProperty("java.io.tmpdir"), "avasystem-device").getPath()))).toPath();
        try {
            Files.createDirectories(dir);
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", port));
            DisplayDevice d = new DisplayDevice(ss, dir.toAbsolutePath().normalize());
            d.acceptor.start();
            return d;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Actions received so far, each as "path|action", oldest first. */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    public void stop() {
        try {
            server.close();
            acceptor.join(2000);
        } catch (IOException ignored) {
            // already closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        DisplayDevice d = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("Display device listening on 127.0.0.1:" + d.server.getLocalPort() + ", saving to " + d.folder);
        d.acceptor.join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(READ_TIMEOUT_MS);
                // The app half-closes its output, so the message runs to the end of input.
                String reply = handle(s.getInputStream().readAllBytes());
                System.out.println("Display device: " + reply);
                OutputStream out = s.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (SocketException e) {
                if (!server.isClosed()) System.out.println("Display device: connection failed: " + e.getMessage());
            } catch (IOException e) {
                System.out.println("Display device: connection failed: " + e.getMessage());
            }
        }
    }

    /** Splits at the first two '|' bytes only (the upload payload is binary) and returns the reply line. */
    private String handle(byte[] msg) {
        int first = indexOf(msg, 0), second = first < 0 ? -1 : indexOf(msg, first + 1);
        if (second < 0) return "ERROR malformed message (" + msg.length + " bytes)";
        String command = new String(msg, 0, first, StandardCharsets.UTF_8);
        String name = new String(msg, first + 1, second - first - 1, StandardCharsets.UTF_8);
        if (!command.equals("upload") && !command.equals("action")) return "ERROR unknown command " + command;
        if (command.equals("upload")) {
            Path target = folder.resolve(name);
            byte[] data = Arrays.copyOfRange(msg, second + 1, msg.length);
            try {
                Files.createDirectories(target.getParent());
                Files.write(target, data);
            } catch (IOException e) {
                return "ERROR cannot save " + name + ": " + e.getMessage();
            }
            return "OK upload " + name + " " + data.length;
        }
        String action = new String(msg, second + 1, msg.length - second - 1, StandardCharsets.UTF_8).trim();
        if (!action.equals("start") && !action.equals("stop")) return "ERROR unknown action " + action;
        synchronized (this) {
            actions.add(name + "|" + action);
        }
        return "OK action " + name + " " + action;
    }

    private static int indexOf(byte[] msg, int from) {
        for (int i = from; i < msg.length; i++) {
            if (msg[i] == '|') return i;
        }
        return -1;
    }
}
