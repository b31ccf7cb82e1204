package ads;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;

/** Tells the screen's Handler, with a message what == 1, that its banner has loaded. */
public class AdEventListener extends AdListener {

	/**
	 * The message is handled on the Handler's looper, whichever thread reports the load.
	 */
	private final Handler handler;

	public AdEventListener(Activity activity, Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onAdLoaded() {
		handler.sendEmptyMessage(1);
	}
}
