/*
 * Runs SpeedTestEngine against a local SpeedTestServer at a paced rate, with one server for the
 * whole class. Transfer tests collect callbacks in a Recorder and wait on its latch, because the
 * engine calls back on its own threads. The repeat test gathers its reports in lists.
 */
package com.misadex.speedtest.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import speedtestserver.SpeedTestServer;

/** The engine against the speed-test server replacement, reached through the host setting. */
public class SpeedTestEngineTest {
    private static final String HOST = "2.testdebit.info", FILE = "/fichiers/10Mo.dat";
    /**
     * At 20,971,520 bytes a second, the 10,485,760-byte file takes about half a second.
     */
    private static final int RATE = 20 << 20;
    private static SpeedTestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SpeedTestServer(80);
        server.setRate(RATE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void downloadReportsEachPercentAndTheRateOfTheBytesRead() throws Exception {
        Recorder recorder = download(HOST, 80, FILE);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        // The server sends exactly 10 << 20 bytes with a Content-Length, so the engine stops at
        // that length.
        assertEquals(10 << 20, recorder.bytes);
        // One call per whole percent, from 1 to 100, because each 16 KB read adds well under one
        // percent of the file.
        assertEquals(100, recorder.percents.size());
        assertEquals(100f, recorder.percents.get(99), 0f);
        assertEquals(recorder.octetRate * 8, recorder.bitRate, 1f);
        // The rate counts from begin, including connection time, so it can fall below the paced
        // rate. Half to 1.1 times the rate allows for that and for timing slack.
        assertTrue(recorder.octetRate > RATE / 2f && recorder.octetRate < RATE * 1.1f);
    }

    @Test
    public void failuresReportTheirErrorType() throws Exception {
        // At 1,048,576 bytes a second the file is still downloading when stop comes 500 ms later.
        server.setRate(1 << 20);
        SpeedTestEngine engine = new SpeedTestEngine();
        Recorder stopped = new Recorder();
        engine.setTransferListener(stopped);
        engine.downloadFile(HOST, 80, FILE);
        Thread.sleep(500);
        engine.stop();
        assertTrue(stopped.done.await(5, TimeUnit.SECONDS));
        assertEquals(ErrorType.FORCE_CLOSE_SOCKET, stopped.error);
        server.setRate(RATE);

        // Port 1 is expected to have no listener, so connect fails with an IOException that is not
        // a ProtocolException.
        Recorder refused = download(HOST, 1, FILE);
        assertTrue(refused.done.await(10, TimeUnit.SECONDS));
        assertEquals(ErrorType.CONNECTION_ERROR, refused.error);

        // The server answers 404 to a name not in the N Mo form, and the status check then throws
        // ProtocolException.
        Recorder missing = download(HOST, 80, "/fichiers/none.dat");
        assertTrue(missing.done.await(10, TimeUnit.SECONDS));
        assertEquals(ErrorType.BAD_RESPONSE, missing.error);
    }

    @Test
    public void repeatRunReportsEachPeriodAndFinishesAfterItsWindow() throws Exception {
        List<Long> reports = new ArrayList<>();
        List<TransferStats> finish = new ArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        new SpeedTestEngine().startDownloadRepeat(HOST, 80, FILE, 2500, 500, new ProgressListener() {
            @Override
            public void onReport(TransferStats stats) {
                reports.add(stats.getReportTime() - stats.getStartTime());
            }

            @Override
            public void onFinish(TransferStats stats) {
                finish.add(stats);
                finished.countDown();
            }
        });
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // The loop ends only at the deadline, by stop, or on an error, so without errors onFinish
        // cannot come before the window ends.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertTrue(finish.get(0).getBitRate() > 0);
        // Reports at 500 to 2000 ms fall inside the window; one at 2500 may fire before cancel, so
        // the count is four or five.
        assertTrue(reports.toString(), reports.size() >= 4 && reports.size() <= 5);
        assertEquals(500, reports.get(0), 200);
    }

    private static Recorder download(String host, int port, String uri) {
        SpeedTestEngine engine = new SpeedTestEngine();
        Recorder recorder = new Recorder();
        engine.setTransferListener(recorder);
        engine.downloadFile(host, port, uri);
        return recorder;
    }

    private static class Recorder implements TransferListener {
        /**
         * await on this latch makes the fields written before countDown visible to the test
         * thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<Float> percents = new ArrayList<>();
        long bytes;
        float bitRate, octetRate;
        ErrorType error;

        @Override
        public void onDownloadProgress(float percent, TransferStats stats) {
            percents.add(percent);
        }

        @Override
        public void onDownloadComplete(long bytes, float bitRate, float octetRate) {
            this.bytes = bytes;
            this.bitRate = bitRate;
            this.octetRate = octetRate;
            done.countDown();
        }

        @Override
        public void onDownloadError(ErrorType type, String errorMessage) {
            error = type;
            done.countDown();
        }

        @Override
        public void onUploadComplete(long bytes, float bitRate, float octetRate) {
        }

        @Override
        public void onUploadError(ErrorType type, String errorMessage) {
        }
    }
}
