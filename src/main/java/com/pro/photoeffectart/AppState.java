/*
 * Holds app-wide state as the Application object. On start it records the singleton, sets up the
 * image loader with defaults, reads the screen size, and loads the frame ids and their lock flags,
 * where flags saved in preferences replace the resource defaults. The static helpers reach
 * resources and preferences through that singleton, so onCreate must have run before any of them
 * is called. Edit results are passed around through processedUrl and thumbnailUrl.
 */
package com.pro.photoeffectart;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AppState extends Application {

	/**
	 * Null until onCreate runs, so serverUrl, getFrameThumbnail and saveFrameLocks need the
	 * Application created first.
	 */
	private static AppState instance;

	public int screenWidth, screenHeight;
	public List<Integer> frameIds;
	public String[] frameLocks;
	public String processedUrl, thumbnailUrl;
	public int clickCount = 0;
	public int clickLimit = 10;

	public static AppState getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		frameIds = new ArrayList<Integer>();
		for (int id : getResources().getIntArray(R.array.frame_ids)) {
			frameIds.add(id);
		}
		frameLocks = getResources().getStringArray(R.array.frame_locks);
		// The saved locks are in their Arrays.toString form, for example "[0, 1, 0]".
		String saved = prefs(this).getString("frame_locks", null);
		if (saved != null) {
			// Strips the brackets and splits on comma-space, so "[0, 1, 0]" becomes {"0", "1",
			// "0"}. The saved array replaces the resource defaults as a whole.
			frameLocks = saved.substring(1, saved.length() - 1).split(", ");
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
	}

	public void setAdActive(Context context, boolean active) {
		prefs(context).edit().putBoolean("ad_active", active).apply();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the NetworkInfo is null, which counts as offline.
		return info != null && info.isConnected();
	}

	/** The effect server's base URL, a setting in the resources. */
	public static String serverUrl() {
		return instance.getString(R.string.server_url);
	}

	public static String getFrameThumbnail(int id) {
		return serverUrl() + "thumb/" + id;
	}

	public static void saveFrameLocks(String locks) {
		prefs(instance).edit().putString("frame_locks", locks).apply();
	}

	public static String decode(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8).trim();
	}

	/** The timestamp in the processed result's URL, .../result/TIMESTAMP.png */
	public String getTimestamp() {
		// Takes the text between the last '/' and the last '.', so ".../result/42.png" gives "42".
		return processedUrl.substring(processedUrl.lastIndexOf('/') + 1, processedUrl.lastIndexOf('.'));
	}

	public boolean hasRemoteImage() {
		return thumbnailUrl != null && thumbnailUrl.length() > 0;
	}

	public String getRemoteImageUrl() {
		return thumbnailUrl;
	}

	/** Scales a size from the 720 px reference width to this screen. */
	public int scale(int size) {
		// Multiplies before dividing, so integer rounding happens only once: on a 1080-pixel-wide
		// screen, 100 becomes 1080 * 100 / 720 = 150.
		return screenWidth * size / 720;
	}
}
