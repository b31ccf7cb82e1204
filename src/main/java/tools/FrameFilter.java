package tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pro.photoeffectart.EditActivity;

public final class FrameFilter {

	public static void apply(EditActivity activity) {
		activity.applyFrameEffect();
	}

	/** The framed picture, scaled to the photo's size, laid over the photo at percent strength. */
	public static Bitmap blend(Bitmap photo, Bitmap framed, int percent) {
		// The copy leaves the photo untouched and is mutable, which Canvas needs.
		Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Maps 0..100 to 0..255: 50 gives 127.
		paint.setAlpha(percent * 255 / 100);
		// A null source rect takes the whole framed picture and stretches it over the photo's
		// size.
		new Canvas(out).drawBitmap(framed, null, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
		return out;
	}
}
