/*
 * Wraps a PDF file as BookData whose thumbnail is drawn on demand by a MuPDFThumb opened on the
 * same file name. The file is opened once in the constructor, and each getThumbnail call renders
 * the first page again at the size asked for.
 */
package com.pelveno.converter.reader.filedocumentmanager.pdf;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelveno.converter.reader.filedocumentmanager.model.BookData;
import com.pelveno.converter.reader.filedocumentmanager.utility.PDFManagerApplication;

public class PDFBookData extends BookData {

    public static final Parcelable.Creator<PDFBookData> CREATOR = new Parcelable.Creator<PDFBookData>() {
        @Override
        public PDFBookData createFromParcel(Parcel in) {
            return new PDFBookData(in);
        }

        @Override
        public PDFBookData[] newArray(int size) {
            return new PDFBookData[size];
        }
    };

    private MuPDFThumb thumbnail;


    public PDFBookData(String filename) throws Exception {
        super(filename);
        // Needs the application context, so this must run after PDFManagerApplication.onCreate has
        // stored it; before that, getContext returns null.
        this.thumbnail = new MuPDFThumb(PDFManagerApplication.getContext(), filename);
    }

    protected PDFBookData(Parcel in) {
        super(in);
        this.thumbnail = (MuPDFThumb) in.readValue(MuPDFThumb.class.getClassLoader());
    }


    @Override
    public Bitmap getThumbnail(int width, int height) {
        return thumbnail.thumbOfFirstPage(width, height);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.thumbnail);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
