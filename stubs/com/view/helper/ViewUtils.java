// Stand-in for the view helper library: sets a view's alpha.
package com.view.helper;

import android.view.View;

public final class ViewUtils {

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}
}
