/*
 * A snapshot that SpeedTestEngine.getCurrentStats makes of a byte count and two millisecond
 * timestamps.
 */
package com.misadex.speedtest.engine;

/**
 * The bytes read between a start time and a report time, with the rates they give.
 */
public class TransferStats {
    private final long startTime, reportTime, bytes;

    TransferStats(long startTime, long reportTime, long bytes) {
        this.startTime = startTime;
        this.reportTime = reportTime;
        this.bytes = bytes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getReportTime() {
        return reportTime;
    }

    /** Bytes per second, over at least one millisecond. */
    public float getOctetRate() {
        // For example, 1,048,576 bytes over 500 ms gives 2,097,152 bytes a second. Equal
        // timestamps count as 1 ms, so there is no division by zero.
        return bytes * 1000f / Math.max(1, reportTime - startTime);
    }

    /** Bits per second. */
    public float getBitRate() {
        return getOctetRate() * 8;
    }
}
