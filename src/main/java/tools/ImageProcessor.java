package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.downloader.resume.ResultCallback;
import com.pro.photoeffectart.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import options.PrintOptions;

/** Talks HTTP to the effect server, whose base URL is AppState.serverUrl(). */
public final class ImageProcessor {

	/**
	 * Uploads the photo for frame frameId on a background thread. The server's answer, the result's
	 * URL, goes to callback on the main thread.
	 */
	public static void process(Context context, Bitmap bitmap, String key, Uri uri, long category,
			long frameId, PrintOptions.PrintTypes type, int mode, ResultCallback callback) {
		// Only key and uri are encoded. category, type and mode go in raw.
		final String url = AppState.serverUrl() + "frame/" + frameId + "?key=" + encode(key)
				+ "&uri=" + encode(uri.toString()) + "&category=" + category + "&type=" + type
				+ "&mode=" + mode;
		// The photo is compressed on the calling thread, so the background thread only reads these
		// bytes.
		final byte[] photo = png(bitmap);
		run(callback, new Callable<byte[]>() {
			@Override
			public byte[] call() throws IOException {
				return request(url, photo);
			}
		});
	}

	/** Asks for result timestamp; the answer is its URL, or empty while it is not there. */
	public static void fetch(String key, Long timestamp, ResultCallback callback) {
		// A null timestamp is sent as "ts=null".
		final String url = AppState.serverUrl() + "fetch?key=" + encode(key) + "&ts=" + timestamp;
		run(callback, new Callable<byte[]>() {
			@Override
			public byte[] call() throws IOException {
				return request(url, null);
			}
		});
	}

	/** Uploads the photo for the frame whose id ends patchId after '_'; answers the result's URL. */
	public static String embed(Bitmap bitmap, String patchId) throws IOException {
		// "patch_12" gives "12". With no '_' the whole id is used, because lastIndexOf answers -1.
		String frameId = patchId.substring(patchId.lastIndexOf('_') + 1);
		// This blocks on the network on the calling thread. On Android's main thread that throws
		// NetworkOnMainThreadException.
		return AppState.decode(request(AppState.serverUrl() + "frame/" + frameId, png(bitmap)));
	}

	/** Downloads the picture at url into the app's cache and answers the file's path. */
	public static String extract(String url, String id) throws IOException {
		// The millisecond time in the name keeps repeated downloads of one id from overwriting
		// each other.
		File file = new File(AppState.getInstance().getCacheDir(),
				"frame_" + id + "_" + System.currentTimeMillis() + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(request(url, null));
		}
		return file.getPath();
	}

	private static void run(final ResultCallback callback, final Callable<byte[]> request) {
		// Callbacks run on the main thread whichever thread called process or fetch.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final byte[] bytes = request.call();
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(bytes);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e);
						}
					});
				}
			}
		}).start();
	}

	/** GETs url, or POSTs body to it when there is one, and answers the response's bytes. */
	private static byte[] request(String url, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			// Turning on output makes HttpURLConnection send a POST instead of a GET.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A 4xx or 5xx status makes getInputStream throw an IOException, so a failing server ends
		// in onFailure.
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			// read answers -1 at the end. An empty body gives an empty array, which fetch answers
			// while the result is not there.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, and the quality 100 is ignored for it.
		bitmap.compress(CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String encode(String value) {
		try {
			// UTF-8 is present in every Java runtime, so this exception cannot occur.
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
