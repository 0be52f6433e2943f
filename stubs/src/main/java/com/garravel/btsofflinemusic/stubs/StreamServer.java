// Stand-in (stubs/): the live stream server, which cannot be had here. See README.
package com.garravel.btsofflinemusic.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A small stand-in for the live stream server, which cannot be had here. It speaks just enough
 * HTTP/1.0 on 127.0.0.1: /7.html answers with the stats of its own state in the format of a
 * Shoutcast-style server, and any other path streams the given audio bytes over and over as
 * audio/mpeg, paced at the bitrate. Every open stream counts as a listener.
 */
public class StreamServer {
    private final String title;
    private final int maxListeners;
    private final int bitrate;
    private final byte[] audio;

    /** Guarded by this: the open streams and the addresses that ever listened. */
    private final Set<Socket> listeners = new HashSet<Socket>();
    private final Set<String> uniqueAddresses = new HashSet<String>();
    private int peakListeners;

    private volatile ServerSocket serverSocket;
    private Thread acceptThread;

    /**
     * bitrate is in kbit/s; 0 streams as fast as the listener reads. audio must not be empty.
     */
    public StreamServer(String title, int maxListeners, int bitrate, byte[] audio) {
        if (audio == null || audio.length == 0) {
            throw new IllegalArgumentException("No audio to stream");
        }
        this.title = title == null ? "" : title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.audio = audio.clone();
    }

    /** Starts on an ephemeral port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    /** Starts on the given port, 0 for an ephemeral one, and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            return getPort();
        }
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = server;
        acceptThread = daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException exception) {
                    // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    /** Closes the server and every open connection. */
    public void stop() {
        List<Socket> open;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            closeQuietly(serverSocket);
            serverSocket = null;
            open = new ArrayList<Socket>(listeners);
        }
        for (Socket socket : open) {
            closeQuietly(socket);
        }
    }

    /** The port listened on, -1 before start(). */
    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** The body of /7.html: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE. */
    synchronized String stats() {
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueAddresses.size() + "," + bitrate + "," + escape(title) + "</body></html>";
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String header;
            do {
                header = in.readLine(); // the headers are not needed
            } while (header != null && header.length() > 0);
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            String path = parts[1].split("\\?", 2)[0];
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] body = stats().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } else {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                stream(socket, out);
            }
        } catch (IOException exception) {
            // the client went away
        } finally {
            synchronized (this) {
                listeners.remove(socket);
            }
            closeQuietly(socket);
        }
    }

    /** Writes the audio in a loop, one tenth of a second of it at a time, until the socket closes. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            if (serverSocket == null || serverSocket.isClosed()) {
                return;
            }
            listeners.add(socket);
            uniqueAddresses.add(socket.getInetAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        int chunk = bitrate > 0 ? Math.max(1, bitrate * 1000 / 8 / 10) : 8192;
        int offset = 0;
        while (!socket.isClosed()) {
            for (int left = chunk; left > 0; ) {
                int count = Math.min(left, audio.length - offset);
                out.write(audio, offset, count);
                offset = (offset + count) % audio.length;
                left -= count;
            }
            out.flush();
            if (bitrate > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "StreamServer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException exception) {
            // already closed
        }
    }

    /** Runs the server by hand. Arguments: port (0 for any), audio file path, title. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StreamServer PORT AUDIO_FILE [TITLE]");
            System.exit(2);
        }
        byte[] audio = Files.readAllBytes(Paths.get(args[1]));
        final StreamServer server = new StreamServer(args.length > 2 ? args[2] : "", 100, 128, audio);
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Streaming on http://127.0.0.1:" + port + "/stream, stats on http://127.0.0.1:" + port + "/7.html");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.acceptThread.join();
    }
}
