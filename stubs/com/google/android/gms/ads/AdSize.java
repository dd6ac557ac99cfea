// Stand-in for the ad service's AdSize: only the banner size that Game asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Always 50 dp here, unlike the real smart banner, whose height varies with screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
