package com.pro.photoeffectart;

import android.app.Activity;
import android.os.Bundle;

import tools.InterstitialLoader;

/**
 * Plays a rewarded video before a locked frame unlocks. It finishes with RESULT_OK only when the
 * video closes after playing to the end, and with RESULT_CANCELED when there is no video.
 */
public class VideoScreen extends Activity implements InterstitialLoader.ListenerHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InterstitialLoader videoLoader = new InterstitialLoader(this);
		// The listener is set before load(), so an error or expiry reported at once still finishes
		// the screen.
		videoLoader.setListener(this);
		videoLoader.load();
	}

	@Override
	public void onStartLoading() {
	}

	@Override
	public void onAdRequested() {
	}

	@Override
	public void onAdLoaded() {
	}

	/**
	 * An expired video counts as no video, so the frame stays locked.
	 */
	@Override
	public void onAdExpired() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onAdError(int errCode) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onAdClosed() {
		setResult(RESULT_OK);
		finish();
	}
}
