/*
 * A Glide target that shows each loaded drawable in its ImageView, first limiting how often a GIF
 * repeats to the count given at construction.
 */
package com.pelveno.converter.reader.filedocumentmanager.customview;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/** Shows a drawable; a GIF is played the given number of times. */
public class GifDrawableImageViewTarget extends ImageViewTarget<Drawable> {

    /**
     * Handed unchanged to GifDrawable.setLoopCount.
     */
    private final int loopCount;

    public GifDrawableImageViewTarget(ImageView view, int loopCount) {
        super(view);
        this.loopCount = loopCount;
    }

    @Override
    protected void setResource(Drawable resource) {
        if (resource instanceof GifDrawable) {
            ((GifDrawable) resource).setLoopCount(loopCount);
        }
        view.setImageDrawable(resource);
    }
}
