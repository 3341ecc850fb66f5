// Stand-in for MuPDF's MuPDFCore: page count and sizes read from the PDF with iText, pages drawn plain.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

public class MuPDFCore {
    public static class Cookie {
    }

    private final PointF[] sizes;

    public MuPDFCore(Context context, String filename) throws Exception {
        PdfReader reader = new PdfReader(filename);
        try {
            sizes = new PointF[reader.getNumberOfPages()];
            for (int i = 0; i < sizes.length; i++) {
                Rectangle r = reader.getPageSizeWithRotation(i + 1);
                sizes[i] = new PointF(r.getWidth(), r.getHeight());
            }
        } finally {
            reader.close();
        }
    }

    public int countPages() {
        return sizes.length;
    }

    public PointF getPageSize(int page) {
        return new PointF(sizes[page].x, sizes[page].y);
    }

    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        bm.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        // Unlike MuPDF, which renders the page content, this only strokes the page outline,
        // shifted by the patch origin, on white; the cookie is ignored.
        new Canvas(bm).drawRect(-patchX, -patchY, pageW - patchX - 1, pageH - patchY - 1, paint);
    }

    public void updatePage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        drawPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
    }
}
