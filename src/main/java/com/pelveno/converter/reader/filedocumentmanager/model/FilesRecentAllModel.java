/*
 * Mutable record of one file entry: name, path, size and modification time, plus an int icon
 * value, all set and read through paired setters and getters that do no checks.
 */
package com.pelveno.converter.reader.filedocumentmanager.model;

public class FilesRecentAllModel {

    private String fileName;
    private String filePath;
    /**
     * Size and modification time are kept as ready-made strings, so any formatting has to happen
     * before they are set.
     */
    private String fileSize;
    private String fileModified;
    private int iconInt;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileModified() {
        return fileModified;
    }

    public void setFileModified(String fileModified) {
        this.fileModified = fileModified;
    }

    public int getIcon() {
        return iconInt;
    }

    public void setIcon(int iconInt) {
        this.iconInt = iconInt;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
