/*
 * Gets onReport from a timer thread, and onFinish once, from the download thread.
 */
package com.misadex.speedtest.engine;

/**
 * Hears a repeated download, on the engine's threads.
 */
public interface ProgressListener {

    void onReport(TransferStats stats);

    void onFinish(TransferStats stats);
}
