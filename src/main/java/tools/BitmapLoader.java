package tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public final class BitmapLoader {

	/** The photo at uri, scaled down to at most maxHeight pixels high; null when it can't be read. */
	public static Bitmap load(Uri uri, ContentResolver resolver, int maxHeight) {
		try (InputStream in = resolver.openInputStream(uri)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// A stream that can't be decoded gives null, so getHeight throws, and the catch
			// answers null. With maxHeight 1080, a 2160 px photo gets factor 0.5.
			return scale(bitmap, Math.min(1f, (float) maxHeight / bitmap.getHeight()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap scale(Bitmap bitmap, float factor) {
		// The photo is never enlarged. Here the caller gets the same object back, not a copy.
		if (factor >= 1f) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
				Math.round(bitmap.getHeight() * factor), true);
	}
}
