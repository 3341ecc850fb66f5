// Stand-in for Google Mobile Ads' AdSize: only the banner size the app names.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
