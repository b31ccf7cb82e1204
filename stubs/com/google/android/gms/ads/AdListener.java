// Stand-in for the Google Mobile Ads listener: an ad reports its load here.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
