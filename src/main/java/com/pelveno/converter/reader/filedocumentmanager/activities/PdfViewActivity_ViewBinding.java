/*
 * Binds five views of a PdfViewActivity's layout into its fields and clears them again. The
 * one-argument constructor uses the window's decor view as the search root, so it must run after
 * the content view is set; each lookup throws if the id is absent or the view has another type.
 * unbind nulls the fields and may run only once: a second call throws IllegalStateException.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelveno.converter.reader.filedocumentmanager.R;

public class PdfViewActivity_ViewBinding implements Unbinder {
    private PdfViewActivity target;

    public PdfViewActivity_ViewBinding(PdfViewActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public PdfViewActivity_ViewBinding(PdfViewActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.mPageSlider = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'mPageSlider'", SeekBar.class);
        target.mPageNumberView = Utils.findRequiredViewAsType(source, R.id.page_no, "field 'mPageNumberView'", TextView.class);
        target.pdfContainer = Utils.findRequiredViewAsType(source, R.id.pdfContainer, "field 'pdfContainer'", FrameLayout.class);
        target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottom_sheet, "field 'bottomSheet'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        PdfViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.mPageSlider = null;
        target.mPageNumberView = null;
        target.pdfContainer = null;
        target.bottomSheet = null;
    }
}
