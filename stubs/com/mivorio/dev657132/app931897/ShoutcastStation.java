package com.mivorio.dev657132.app931897;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station of the playlists' live entry (http://localhost:8700/), a
 * Shoutcast server that can't be had here. It plays the WAV tones of a folder one after another
 * in a loop on one timeline, serves that as an endless stream on any path, and answers
 * /7.html with the Shoutcast status line, taken from its state:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Like Shoutcast, it answers /7.html with the stream to clients whose agent is not Mozilla.
 * Listeners are the open stream connections (unique by address); past MAX_LISTENERS a new one
 * is refused with 503. The song title is the name of the tone playing now.
 */
public final class ShoutcastStation {

    public static final int DEFAULT_PORT = 8700;
    public static final String DEFAULT_FOLDER = "src/main/assets/Audio496624/playlist_2";
    /**
     * The listener limit is fixed at 32 here, whereas a Shoutcast server takes its maximum from
     * its configuration.
     */
    static final int MAX_LISTENERS = 32;

    private final List<String> titles = new ArrayList<>();
    private final List<Integer> ends = new ArrayList<>();
    private byte[] header;
    private byte[] pcm = new byte[0];
    private int byteRate;
    private final Map<HttpExchange, InetAddress> listeners = new ConcurrentHashMap<>();
    private int peakListeners;
    private final long startNanos = System.nanoTime();
    private HttpServer server;
    private ExecutorService executor;

    /** Loads the folder's .wav tones, which must share one format. */
    public ShoutcastStation(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
        if (files == null || files.length == 0) {
            throw new IOException("No .wav tones in " + folder);
        }
        Arrays.sort(files);
        byte[] format = null;
        for (File file : files) {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            wav.position(12);
            while (wav.remaining() >= 8) {
                byte[] id = new byte[4];
                wav.get(id);
                int size = wav.getInt();
                String chunk = new String(id, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    byte[] fmt = Arrays.copyOfRange(wav.array(), wav.position(), wav.position() + size);
                    if (format != null && !Arrays.equals(format, fmt)) {
                        throw new IOException(file + " differs in format from the other tones");
                    }
                    format = fmt;
                    byteRate = wav.getInt(wav.position() + 8);
                } else if (chunk.equals("data")) {
                    if (header == null) {
                        // The first file's header, with the sizes of an endless stream.
                        header = Arrays.copyOf(wav.array(), wav.position());
                        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(header.length - 4, -1);
                    }
                    int start = pcm.length;
                    pcm = Arrays.copyOf(pcm, start + size);
                    wav.get(pcm, start, size);
                    titles.add(file.getName().substring(0, file.getName().length() - ".wav".length()));
                    ends.add(pcm.length);
                    break;
                }
                wav.position(wav.position() + size + (size & 1));
            }
        }
    }

    /** Starts serving on localhost; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (exchange.getRequestURI().getPath().equals("/7.html") && agent != null && agent.contains("Mozilla")) {
                sendStatus(exchange);
            } else {
                stream(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Station time as a byte position in the endless loop of the tones. */
    private long position() {
        return (System.nanoTime() - startNanos) / 1000 * byteRate / 1000000;
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        int current;
        int unique;
        int peak;
        synchronized (this) {
            current = listeners.size();
            unique = new HashSet<>(listeners.values()).size();
            peak = peakListeners;
        }
        int offset = (int) (position() % pcm.length);
        int track = 0;
        while (ends.get(track) <= offset) {
            track++;
        }
        // STREAMSTATUS is always 1 here, whereas a Shoutcast server reports 0 while no source is
        // connected.
        String line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + byteRate * 8 / 1000 + "," + titles.get(track);
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // Sends raw WAV PCM behind a header whose sizes are set to -1, and ignores any
            // Icy-MetaData request header, so no in-stream titles are sent. A Shoutcast server
            // passes on its source's encoded stream and can interleave titles on request.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Local station");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            // A new listener gets the last second at once, then the station's time as it passes.
            long sent = Math.max(0, position() - byteRate);
            while (!Thread.currentThread().isInterrupted()) {
                for (long now = position(); sent < now; ) {
                    int offset = (int) (sent % pcm.length);
                    int count = (int) Math.min(now - sent, pcm.length - offset);
                    out.write(pcm, offset, count);
                    sent += count;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the station stopped.
        } finally {
            listeners.remove(exchange);
            exchange.close();
        }
    }

    /** Arguments: [port, default 8700] [tone folder, default the first screen's playlist]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        new ShoutcastStation(folder).start(port);
        System.out.println("Station on http://localhost:" + port + "/ (status page /7.html), playing " + folder);
    }
}
