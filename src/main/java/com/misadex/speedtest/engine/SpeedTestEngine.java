/*
 * Opens a raw socket per request, writes the GET by hand, checks the status line, takes
 * Content-Length from the headers and counts body bytes into a shared total. downloadFile runs one
 * request and reports to the TransferListener; startDownloadRepeat loops requests until a deadline
 * while a timer hands the shared total to a ProgressListener. Both reset that total and the start
 * time through begin, and stop acts through the published socket and the stopped flag, so one
 * engine tracks one run at a time.
 */
package com.misadex.speedtest.engine;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures download speed with plain HTTP/1.1 GETs over a socket. Each run goes on a thread of its
 * own and reports to its listener there.
 */
public class SpeedTestEngine {

    private int timeout = 10000;
    private TransferListener listener;
    /**
     * Published so that stop can close it from another thread. get sets it for each request and
     * clears it when the request ends.
     */
    private volatile Socket socket;
    private volatile boolean stopped;
    private volatile long startTime, bytesRead;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    /** The bytes read since the run under way began. */
    public TransferStats getCurrentStats() {
        // The elapsed time runs from begin, so the rate includes connecting and header time, not
        // only the body.
        return new TransferStats(startTime, System.currentTimeMillis(), bytesRead);
    }

    /** Closes the socket of the transfer under way, if any. */
    public void stop() {
        // Set before closing, so the read that then fails is reported as FORCE_CLOSE_SOCKET, and
        // so get refuses to connect if stop came between requests.
        stopped = true;
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Downloads uri once, reporting progress, completion or the error to the transfer listener. */
    public void downloadFile(final String host, final int port, final String uri) {
        begin();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long bytes = get(host, port, uri, Long.MAX_VALUE, listener);
                    TransferStats stats = getCurrentStats();
                    listener.onDownloadComplete(bytes, stats.getBitRate(), stats.getOctetRate());
                } catch (IOException e) {
                    // Checked in this order: after a stop, any IOException counts as
                    // FORCE_CLOSE_SOCKET. Otherwise a bad status line is BAD_RESPONSE, and
                    // anything else, such as a refused connection, is CONNECTION_ERROR.
                    listener.onDownloadError(stopped ? ErrorType.FORCE_CLOSE_SOCKET
                            : e instanceof ProtocolException ? ErrorType.BAD_RESPONSE
                            : ErrorType.CONNECTION_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Downloads uri again and again until repeatWindow ms have passed or stop() is called,
     * reporting every reportPeriod ms and once at the end.
     */
    public void startDownloadRepeat(final String host, final int port, final String uri,
                                    int repeatWindow, int reportPeriod, final ProgressListener progress) {
        begin();
        // One deadline covers the whole window. get also checks it between reads, so a file still
        // downloading when the deadline passes is cut off rather than finished.
        final long deadline = startTime + repeatWindow;
        final Timer reports = new Timer(true);
        reports.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                progress.onReport(getCurrentStats());
            }
        }, reportPeriod, reportPeriod);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!stopped && System.currentTimeMillis() < deadline) {
                        get(host, port, uri, deadline, null);
                    }
                } catch (IOException e) {
                    // The run ends with the bytes read so far.
                }
                // Cancelled before onFinish so no new periodic report follows the final one,
                // though a report already running on the timer thread may still overlap it.
                reports.cancel();
                progress.onFinish(getCurrentStats());
            }
        }).start();
    }

    private void begin() {
        stopped = false;
        bytesRead = 0;
        startTime = System.currentTimeMillis();
    }

    /** Reads the body of one GET until its end or the deadline, and returns how many bytes came. */
    private long get(String host, int port, String uri, long deadline, TransferListener progress)
            throws IOException {
        try (Socket connection = new Socket()) {
            socket = connection;
            // Checked only after the socket is published: a stop before this point is caught here,
            // and a later one closes this very socket.
            if (stopped) {
                throw new IOException("stopped");
            }
            connection.connect(new InetSocketAddress(host, port), timeout);
            connection.setSoTimeout(timeout);
            connection.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String status = readLine(in);
            // Only status 200 over HTTP/1.0 or 1.1 passes. The \b keeps a status such as 2000 from
            // matching, and the empty line a closed stream gives fails too.
            if (!status.matches("HTTP/1\\.[01] 200\\b.*")) {
                throw new ProtocolException(status);
            }
            long length = -1;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:". Without this header, length stays -1,
                    // which received never equals, so the body is read to end of stream.
                    length = Long.parseLong(header.substring(15).trim());
                }
            }
            byte[] buffer = new byte[16384];
            long received = 0;
            int percent = 0, count;
            while (received != length && System.currentTimeMillis() < deadline
                    && (count = in.read(buffer)) != -1) {
                received += count;
                bytesRead += count;
                // Reports only when the whole percent rises. A 10,485,760-byte file read in 16 KB
                // pieces, each about 0.16 percent, reports every percent from 1 to 100 once.
                if (progress != null && length > 0 && received * 100 / length > percent) {
                    percent = (int) (received * 100 / length);
                    progress.onDownloadProgress(percent, getCurrentStats());
                }
            }
            return received;
        } finally {
            socket = null;
        }
    }

    /**
     * Treats each byte as one character and drops every carriage return; end of stream ends the
     * line just as a newline does.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
