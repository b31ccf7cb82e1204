/*
 * Renders the editor once for viewing. After the server starts and the intent carries the photo's
 * path, orientation and URI, the main looper runs for a fixed stretch. The decor view is then
 * drawn into a bitmap and written as PNG. The 360 by 640 dp xxhdpi configuration sets the
 * capture's pixel size.
 */
package com.pro.photoeffectart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import effectserver.EffectServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start: starts the effect server, opens EditActivity on the photo named by -Dphoto as
 * the photo-picking screen would, and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Needs -Dphoto; without it the path is null and File throws.
		File photo = new File(System.getProperty("photo"));
		EffectServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// A bounds-only decode reads the size without the pixels. Wider or square gives
		// orientation 0, as ImageDecoder expects.
		BitmapFactory.decodeFile(photo.getPath(), bounds);
		Intent intent = new Intent().putExtra("path", photo.getPath())
				.putExtra("orientation", bounds.outWidth >= bounds.outHeight ? 0 : 1)
				.putExtra("imageUri", Uri.fromFile(photo).toString());
		EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		// 100 rounds of 100 ms looper time, with real sleeps, let thumbnails and requests finish
		// before the capture.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Resolved against the working directory.
		File out = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("The screen is in " + out);
	}
}
