/*
 * Holds one document's file name and URL plus a usage flag, as a mutable value object read and
 * changed through plain getters and setters; the flag starts false unless the three-argument
 * constructor or setUsages turns it on.
 */
package com.pelveno.converter.reader.filedocumentmanager.model;

public class DocFileModel {

    private String docFileName;
    private String docURL;
    /**
     * Defaults to false, so the two-argument constructor always leaves the flag off.
     */
    private boolean isUsages = false;

    public DocFileModel(String docFileName, String docURL) {
        this.docFileName = docFileName;
        this.docURL = docURL;
    }

    public DocFileModel(String docFileName, String docURL, boolean isUsages) {
        this.docFileName = docFileName;
        this.docURL = docURL;
        this.isUsages = isUsages;
    }

    public String getDocFileName() {
        return docFileName;
    }

    public void setDocFileName(String docFileName) {
        this.docFileName = docFileName;
    }

    public String getDocURL() {
        return docURL;
    }

    public void setDocURL(String docURL) {
        this.docURL = docURL;
    }

    public boolean isUsages() {
        return isUsages;
    }

    public void setUsages(boolean usages) {
        isUsages = usages;
    }
}
