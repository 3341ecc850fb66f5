package com.pelveno.converter.reader.filedocumentmanager.model;

import java.io.File;

/** A file in a multiple-selection list, with its checked state. */
public class MultiFilesModel {

    private final File file;
    private boolean checked;

    public MultiFilesModel(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
