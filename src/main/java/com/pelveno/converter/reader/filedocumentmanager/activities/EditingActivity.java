/*
 * Adds a transparent view over the page image that turns each touch gesture into a Stroke tied to
 * the page shown when it began. The view draws only the current page's strokes. Save snapshots the
 * list, writes the copy on a worker thread, and reports back on the main thread. write maps each
 * stroke's points from page-as-shown units into the page's PDF coordinates, taking its /Rotate
 * into account, and adds one red ink annotation per stroke through PdfStamper.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The viewer with a layer that keeps finger strokes; Save writes each stroke as an ink annotation on
 * its page of a copy, MY_DIR/Edit_<name>.
 */
public class EditingActivity extends PdfViewActivity {
    /**
     * Touched only on the main thread; saving works on a copy, so drawing can go on during a save.
     */
    final ArrayList<Stroke> strokes = new ArrayList<>();
    View inkView;

    /** A finger stroke on one page, as a path on the screen and as points in PDF units from the page's top left. */
    class Stroke {
        /**
         * The field initializer reads the current page when the Stroke is built, so turning pages
         * later does not move the stroke.
         */
        final int page = EditingActivity.this.page;
        final Path path = new Path();
        final ArrayList<Float> points = new ArrayList<>();

        /**
         * The path keeps screen coordinates for drawing. The stored points go through the inverse
         * of the image matrix into bitmap pixels, then divide by scale. Example: with scale 2, a
         * touch on bitmap pixel (200, 300) stores (100, 150).
         */
        void add(float x, float y) {
            if (points.isEmpty()) path.moveTo(x, y);
            else path.lineTo(x, y);
            float[] p = {x, y};
            Matrix toBitmap = new Matrix();
            pageView.getImageMatrix().invert(toBitmap);
            toBitmap.mapPoints(p);
            points.add(p[0] / scale);
            points.add(p[1] / scale);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        inkView = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                for (Stroke s : strokes) if (s.page == page) canvas.drawPath(s.path, paint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // ACTION_DOWN starts a new stroke; move and up events extend the last one.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) strokes.add(new Stroke());
                strokes.get(strokes.size() - 1).add(e.getX(), e.getY());
                invalidate();
                return true;
            }
        };
        // Added after the page view from super.onCreate, so it lies on top and gets touches first.
        pdfContainer.addView(inkView);
    }

    @Override
    void showPage(int p) {
        super.showPage(p);
        // super.onCreate calls showPage(0) before inkView exists, so the null check is needed
        // there.
        if (inkView != null) inkView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, Menu.FIRST, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != Menu.FIRST) return super.onOptionsItemSelected(item);
        // With no strokes, no file is created.
        if (strokes.isEmpty()) {
            Utility.ToastMassage(this, "Nothing drawn to save");
            return true;
        }
        new File(Constants.MY_DIR).mkdirs();
        File out = new File(Constants.MY_DIR, "Edit_" + file.getName());
        // Never overwrites: Edit_<name>_1.pdf, _2, ... when the name is taken.
        for (int n = 1; out.exists(); n++)
            out = new File(Constants.MY_DIR, "Edit_" + Utility.getFileName(file) + "_" + n + "." + Utility.getFileExtension(file));
        final File output = out;
        // Copied so that strokes drawn during the save are neither written nor able to disturb the
        // worker's loop.
        final ArrayList<Stroke> toSave = new ArrayList<>(strokes);
        final Dialog dialog = Utility.loadingDialogShow(this, "Saving file…");
        new ThreadPerTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // PDF writing runs off the main thread; the dialog and toasts go back through
                // runOnUiThread.
                final boolean saved = write(output, toSave);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.loadingDialogDismiss(dialog);
                        if (saved) {
                            // Only a saved file is added to the recent list.
                            SharedPreferencesUtil.addRecentFileList(EditingActivity.this, output.toString());
                            Utility.ToastMassage(EditingActivity.this, "Saved to " + output);
                        } else {
                            Utility.ToastMassage(EditingActivity.this, "Fail  !!!");
                        }
                    }
                });
            }
        });
        return true;
    }

    private boolean write(File output, ArrayList<Stroke> toSave) {
        try {
            PdfReader reader = new PdfReader(file.getPath());
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(output));
            for (Stroke s : toSave) {
                // iText numbers pages from 1, and Stroke pages are 0-based.
                Rectangle box = reader.getPageSize(s.page + 1);
                int turn = reader.getPageRotation(s.page + 1);
                float[] ink = new float[s.points.size()];
                // Bounds start inverted (left at the right edge, and so on), so the first point's
                // min and max set them.
                float left = box.getRight(), bottom = box.getTop(), right = box.getLeft(), top = box.getBottom();
                for (int i = 0; i < ink.length; i += 2) {
                    // The points were measured on the page as shown, turned clockwise by its /Rotate.
                    float x = s.points.get(i), y = s.points.get(i + 1);
                    // Example on a 612 x 792 box at origin 0: the shown point (100, 50) maps to
                    // (100, 742) with no rotation and to (50, 100) at rotation 90.
                    ink[i] = turn == 90 ? box.getLeft() + y : turn == 180 ? box.getRight() - x : turn == 270 ? box.getRight() - y : box.getLeft() + x;
                    ink[i + 1] = turn == 90 ? box.getBottom() + x : turn == 180 ? box.getBottom() + y : turn == 270 ? box.getTop() - x : box.getTop() - y;
                    left = Math.min(left, ink[i]);
                    right = Math.max(right, ink[i]);
                    bottom = Math.min(bottom, ink[i + 1]);
                    top = Math.max(top, ink[i + 1]);
                }
                // The annotation's rectangle is the box around the stroke's points, and the stroke
                // is its single ink list.
                PdfAnnotation annotation = PdfAnnotation.createInk(stamper.getWriter(),
                        new Rectangle(left, bottom, right, top), "", new float[][]{ink});
                annotation.setColor(BaseColor.RED);
                stamper.addAnnotation(annotation, s.page + 1);
            }
            // Closing the stamper writes the output; the reader is closed after it.
            stamper.close();
            reader.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Deletes the partly written output, so a failed save leaves no file.
            output.delete();
            return false;
        }
    }
}
