// Stand-in for the Facebook Audience Network banner view: an empty view that serves no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	/**
	 * Loads nothing in this stub, unlike the real AdView, which requests a banner.
	 */
	public void loadAd() {
	}
}
