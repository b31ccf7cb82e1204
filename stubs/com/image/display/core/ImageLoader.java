// Small replacement for the image display library: fetches through PictureLoader's routine, shows
// the picture and reports it to the listener.
package com.image.display.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.picture.loader.PictureLoader;

public final class ImageLoader {

	private static final ImageLoader INSTANCE = new ImageLoader();

	public static ImageLoader getInstance() {
		return INSTANCE;
	}

	public void display(final String uri, final ImageView view, DisplayOptions options,
			final SimpleImageLoadingListener listener) {
		PictureLoader.fetch(uri, view, new PictureLoader.BitmapTarget() {
			@Override
			public void onBitmap(Bitmap bitmap) {
				if (bitmap != null) {
					listener.onLoadingComplete(uri, view, bitmap);
				}
			}
		});
	}
}
