package loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import tools.BitmapLoader;

public final class ImageDecoder {

	/**
	 * The photo at path, its long side (the width for orientation 0, landscape or square, the height
	 * for 1, portrait) at most 1920 pixels.
	 */
	public static Bitmap decode(String path, int orientation) {
		// An unreadable path gives null here, and getWidth then throws.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		int side = orientation == 0 ? bitmap.getWidth() : bitmap.getHeight();
		// A 4000 px long side gives factor 0.48 and 1920 px. Smaller photos keep their size.
		return BitmapLoader.scale(bitmap, Math.min(1f, 1920f / side));
	}
}
