/*
 * Receives one downloadFile run's progress and then its single end, complete or error;
 * SpeedTestEngine never calls the upload methods.
 */
package com.misadex.speedtest.engine;

/**
 * Hears how a single transfer goes, on the engine's thread.
 */
public interface TransferListener {

    void onDownloadProgress(float percent, TransferStats stats);

    void onDownloadComplete(long bytes, float bitRate, float octetRate);

    void onDownloadError(ErrorType type, String errorMessage);

    void onUploadComplete(long bytes, float bitRate, float octetRate);

    void onUploadError(ErrorType type, String errorMessage);
}
