/*
 * Renders the first page of a PDF opened through MuPDFCore into a new ARGB bitmap, sized from the
 * requested thumbnail box.
 */
package com.pelveno.converter.reader.filedocumentmanager.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

public class MuPDFThumb extends MuPDFCore {

    public MuPDFThumb(Context context, String filename) throws Exception {
        super(context, filename);
    }

    public Bitmap thumbOfFirstPage(int thumbnailWidth, int thumbnailHeight) {
        // PageSize for the first page
        PointF pageSize = getPageSize(0);

        // Ratio
        float ratio = 1;
        // The larger scale makes the bitmap cover the whole box, so one side can overshoot: a
        // 600x800 page asked for 300x300 gives max(0.5, 0.375) = 0.5 and a 300x400 bitmap.
        float baseRatio = Math.max(thumbnailWidth / pageSize.x, thumbnailHeight / pageSize.y);

        // Area where we want to place the thumbnail
        Point size = new Point(
                (int) (pageSize.x * baseRatio * ratio),
                (int) (pageSize.y * baseRatio * ratio)
        );

        // Render the page
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        updatePage(bitmap, 0, size.x, size.y, 0, 0, size.x, size.y, new MuPDFCore.Cookie());
        return bitmap;
    }
}
