package tools;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	private final SharedPreferences prefs;

	public Settings(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Frames are applied at up to 1920 pixels high, else at 1080. */
	public boolean isHighRes() {
		// The default is true, so a fresh install works at 1920 px.
		return prefs.getBoolean("high_res", true);
	}

	public int getMode() {
		// The default is 0, and it is sent as the server's mode parameter.
		return prefs.getInt("mode", 0);
	}
}
