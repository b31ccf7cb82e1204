// Stand-in for the interstitial and rewarded video ad loader. It has no ad to show: load() reports
// an error. Only a caller of the listener itself can report a video as closed after playing.
package tools;

import android.app.Activity;

public class InterstitialLoader {

	public static final int ERROR_NO_FILL = 3;

	public interface ListenerHandler {
		void onStartLoading();

		void onAdRequested();

		void onAdLoaded();

		void onAdExpired();

		void onAdError(int errCode);

		void onAdClosed();
	}

	private ListenerHandler listener;

	public InterstitialLoader(Activity activity) {
	}

	public void setListener(ListenerHandler listener) {
		this.listener = listener;
	}

	public void load() {
		listener.onStartLoading();
		listener.onAdRequested();
		listener.onAdError(ERROR_NO_FILL);
	}
}
