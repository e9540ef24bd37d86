/*
 * Stand-in for the Arduino Yun board, a device that can't be had here. On loopback only: UDP
 * 54785 answers "HI" with "HELLO"; TCP 54786 reads one JSON message a line and answers with
 * {"response":"OK","type":...,"message":...}; after "update" it takes the file on TCP 54787.
 * It echoes what it is sent as its serial console would; it flashes nothing.
 */
package yun;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class YunBoard {
    public static final int PORT = 54786;
    private final DatagramSocket discovery;
    private final ServerSocket control, upload;

    public YunBoard() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        discovery = new DatagramSocket(new InetSocketAddress(loopback, PORT - 1));
        control = new ServerSocket(PORT, 5, loopback);
        upload = new ServerSocket(PORT + 1, 5, loopback);
        upload.setSoTimeout(10000);
        daemon(this::answerDiscovery);
        daemon(this::acceptControl);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[64];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                discovery.receive(in);
                if (new String(buffer, 0, in.getLength(), StandardCharsets.UTF_8).trim().equals("HI")) {
                    byte[] hello = "HELLO".getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(hello, hello.length, in.getSocketAddress()));
                }
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private void acceptControl() {
        while (!control.isClosed()) {
            try {
                Socket client = control.accept();
                daemon(() -> serve(client));
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                switch (message.optString("action")) {
                    case "OK":
                        answer(out, "status", "Board ready");
                        break;
                    case "verify":
                        answer(out, "verify", "Yun board verified");
                        break;
                    case "sendraw":
                        answer(out, "console", message.optString("message") + "\n");
                        break;
                    case "update":
                        String name = message.optString("filename");
                        answer(out, "update", "Waiting for " + name);
                        try (Socket file = upload.accept()) {
                            int bytes = file.getInputStream().readAllBytes().length;
                            answer(out, "update", "Received " + name + ": " + bytes + " bytes");
                        }
                        break;
                    default:
                        answer(out, "error", "Unknown action");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void answer(PrintWriter out, String type, String message) throws Exception {
        out.println(new JSONObject().put("response", "OK").put("type", type).put("message", message));
        Thread.sleep(50);
    }

    public static void main(String[] args) throws Exception {
        new YunBoard();
        System.out.println("Yun board stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
