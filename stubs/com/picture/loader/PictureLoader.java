// Small replacement for the picture loading library: reads a URL or a file on a background thread,
// decodes it and shows it in an ImageView on the main thread.
package com.picture.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public final class PictureLoader {

	public interface BitmapTarget {
		void onBitmap(Bitmap bitmap);
	}

	private String source;

	public static PictureLoader with(Context context) {
		return new PictureLoader();
	}

	public PictureLoader load(String url) {
		source = url;
		return this;
	}

	public PictureLoader load(File file) {
		source = file.toURI().toString();
		return this;
	}

	public void into(ImageView view, final ImageCallback callback) {
		fetch(source, view, new BitmapTarget() {
			@Override
			public void onBitmap(Bitmap bitmap) {
				if (bitmap != null) {
					callback.onSuccess();
				} else {
					callback.onError();
				}
			}
		});
	}

	/** Shows the picture at url in view and hands it to target, or hands null when it can't be read. */
	public static void fetch(final String url, final ImageView view, final BitmapTarget target) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							view.setImageBitmap(result);
						}
						target.onBitmap(result);
					}
				});
			}
		}).start();
	}
}
