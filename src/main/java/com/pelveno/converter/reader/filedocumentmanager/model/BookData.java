package com.pelveno.converter.reader.filedocumentmanager.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/** A book file with a thumbnail; subclasses write and read their own parcel content. */
public abstract class BookData implements Parcelable {

    protected String filename;

    public BookData(String filename) {
        this.filename = filename;
    }

    protected BookData(Parcel in) {
    }

    public abstract Bitmap getThumbnail(int width, int height);
}
