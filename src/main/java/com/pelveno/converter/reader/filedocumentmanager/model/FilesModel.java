package com.pelveno.converter.reader.filedocumentmanager.model;

/** A file picked for merging: its path and the name shown in the list. */
public class FilesModel {

    private final String filePath;
    private final String fileName;

    public FilesModel(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public FilesModel(FilesModel other) {
        this(other.filePath, other.fileName);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
