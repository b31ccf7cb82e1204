// Stand-in for the image display library's listener.
package com.image.display.core;

import android.graphics.Bitmap;
import android.view.View;

public class SimpleImageLoadingListener {

	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}
}
