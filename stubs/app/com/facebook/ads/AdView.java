// Stand-in for Facebook Audience Network's banner AdView: an empty view, no ad ever loads.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void loadAd() {
    }
}
