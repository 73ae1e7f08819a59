/*
 * Holds one history row as plain fields behind getters and setters. The speeds, ping and time stay
 * text, exactly as stored, so a reader must parse them and cope with values that do not parse, as
 * the history test stores one.
 */
package com.misadex.speedtest;

/**
 * One stored speed test, as HistoryDatabase reads it back.
 */
public class SpeedTestResult {
    private String type, time, downloadSpeed, uploadSpeed, ping;
    private int id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public String getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
