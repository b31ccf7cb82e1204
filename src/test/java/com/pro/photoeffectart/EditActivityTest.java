/*
 * Drives EditActivity under Robolectric against the local effect server, which draws a border in
 * the frame's colour around each uploaded picture. Every test opens the editor on a 120 by 90
 * photo of one colour, so the corner pixel shows the frame and the centre pixel (60, 45) shows the
 * photo. HTTP work runs on real threads, but its results are delivered on the paused main looper.
 * For that reason waitFor alternates idling the looper with short sleeps. The "app_state"
 * preferences expose the ad flag and the saved locks.
 */
package com.pro.photoeffectart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ads.AdEventListener;
import effectserver.EffectServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Each test gets a fresh application, but EffectServer.start keeps one server for the whole JVM
 * and returns at once after its first call.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	/**
	 * The photo's only colour; any pixel the frame leaves uncovered must still read this value.
	 */
	static final int PHOTO = Color.rgb(40, 90, 200);

	Context app;
	File photoFile;

	/**
	 * Runs before each test: the server must be listening before the editor asks for thumbnails,
	 * and the photo file must exist before open() passes its path.
	 */
	@Before
	public void startServerAndPhoto() throws Exception {
		app = RuntimeEnvironment.getApplication();
		EffectServer.start(app.getString(R.string.server_url));
		// The server's border is a twelfth of the shorter side and at least 2 pixels, here 90 / 12
		// = 7. So (0, 0) always lies in the frame and the centre (60, 45) never does.
		Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO);
		photoFile = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Opens the editor as the photo-picking screen does. */
	EditActivity open() {
		// Orientation 0 marks this landscape 120 by 90 photo, matching ImageDecoder's rule that 0
		// measures the width.
		Intent intent = new Intent().putExtra("path", photoFile.getPath()).putExtra("orientation", 0)
				.putExtra("imageUri", Uri.fromFile(photoFile).toString());
		// setup() takes the activity through create, start and resume, so its views exist and its
		// first requests have been sent when it returns.
		return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
	}

	/** Runs the main looper, its clock moving on, while background work finishes. */
	static boolean waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
		// Stops early once done holds. Otherwise 300 rounds give 30 seconds of looper time, and
		// each sleep lets worker threads post their results before the next idle.
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Checks once more, so a condition met in the last round still passes; callers assert the
		// answer.
		return done.getAsBoolean();
	}

	static Bitmap shown(EditActivity activity) {
		// Casts, so the image view must hold a BitmapDrawable when this is called.
		return ((BitmapDrawable) activity.editedImage.getDrawable()).getBitmap();
	}

	static void applyFrame(final EditActivity activity, final int index) throws InterruptedException {
		// Waits until both the cached frame bitmap exists and save is enabled; callers depend on
		// both.
		activity.frameImages[index].performClick();
		assertTrue(waitFor(() -> activity.frameBitmaps[index] != null && activity.saveButton.isEnabled(), 300));
	}

	void goOffline() {
		// A null active network makes AppState.isConnected answer false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	static boolean adActive(Context context) {
		// Reads the flag AppState.setAdActive writes; it is false when nothing was ever written.
		return context.getSharedPreferences("app_state", Context.MODE_PRIVATE).getBoolean("ad_active", false);
	}

	@Test
	public void opensPhotoWithFrameStripAndLocks() throws Exception {
		final EditActivity activity = open();
		// Before any frame is applied, the editor shows the photo itself.
		assertEquals(PHOTO, shown(activity).getPixel(60, 45));
		// One strip child per frame id.
		assertEquals(activity.appState.frameIds.size(), activity.frameContainer.getChildCount());
		// Thumbnails load in the background, so this waits until every frame image has a drawable.
		assertTrue(waitFor(() -> {
			for (ImageView image : activity.frameImages) {
				if (image.getDrawable() == null) return false;
			}
			return true;
		}, 300));
		Bitmap thumb = ((BitmapDrawable) activity.frameImages[2].getDrawable()).getBitmap();
		// The server draws each thumbnail's border on a grey sample, so its corner carries the
		// frame colour.
		assertEquals(EffectServer.frameColor(activity.appState.frameIds.get(2)), thumb.getPixel(0, 0));
		for (int i = 0; i < activity.lockIcons.length; i++) {
			// Any lock value other than "0" counts as locked and shows its icon.
			boolean locked = !activity.appState.frameLocks[i].equals("0");
			assertEquals(locked ? View.VISIBLE : View.GONE, activity.lockIcons[i].getVisibility());
		}
		assertFalse(activity.saveButton.isEnabled());
	}

	@Test
	public void offlineTapsOnlyShowTheBar() {
		// Goes offline before opening, so the editor sees no network from its start.
		goOffline();
		EditActivity activity = open();
		assertEquals(View.VISIBLE, activity.internetText.getVisibility());
		// Hides the bar before each tap, so the next VISIBLE check proves that this tap showed it
		// again.
		activity.internetText.setVisibility(View.GONE);
		activity.frameImages[0].performClick();
		assertEquals(View.VISIBLE, activity.internetText.getVisibility());
		// -1 means no frame was selected.
		assertEquals(-1, activity.selectedFrame);
		activity.internetText.setVisibility(View.GONE);
		activity.saveButton.performClick();
		assertEquals(View.VISIBLE, activity.internetText.getVisibility());
		// Offline, the save dialog is never even created.
		assertEquals(null, activity.saveDialog);
	}

	@Test
	public void backButtonLeavesAndBackKeyDoesNot() {
		EditActivity activity = open();
		// The system back key keeps the activity running.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.backButton.performClick();
		assertTrue(activity.isFinishing());
		// Leaving by the button leaves ad_active false.
		assertFalse(adActive(activity));
	}

	@Test
	public void bannerShowsOnLoadAndTouchesPastTheLimitSwitchAdsOff() {
		EditActivity activity = open();
		// The banner bar stays hidden until an ad reports a load.
		assertEquals(View.GONE, activity.adBar.getVisibility());
		// Calls the listener directly; its what == 1 message is queued for adHandler and handled
		// only when the looper idles.
		new AdEventListener(activity, activity.adHandler).onAdLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.adBar.getVisibility());

		// A shown banner sets ad_active.
		assertTrue(adActive(activity));
		for (int i = 0; i < activity.appState.clickLimit; i++) {
			// Each ACTION_UP on the frame strip adds one to clickCount.
			activity.frameScroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		assertEquals(activity.appState.clickLimit, activity.appState.clickCount);
		assertTrue(adActive(activity));
		// The touch after clickLimit resets the count to 0 and turns ads off.
		activity.frameScroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(0, activity.appState.clickCount);
		assertFalse(adActive(activity));
	}

	/** Sends every HTTP request to a server that answers 503, as a failing effect server does. */
	static void withFailingServer(ThrowingRunnable run) throws Throwable {
		// Port 0 picks a free port; every path answers 503 with no body.
		final HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		failing.start();
		ProxySelector direct = ProxySelector.getDefault();
		// Routes every URL connection through the failing server as an HTTP proxy. The effect
		// server's requests therefore get a 503, and getInputStream throws, so ImageProcessor
		// reports onFailure.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, failing.getAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			run.run();
		} finally {
			// Restores the default selector and stops the server even when run throws, so later
			// requests reach the effect server again.
			ProxySelector.setDefault(direct);
			failing.stop(0);
		}
	}

	@Test
	public void tappedFrameIsDrawnByTheServerAndCached() throws Throwable {
		final EditActivity activity = open();
		withFailingServer(() -> {
			// This first attempt hits the 503, so no bitmap is cached and a toast appears.
			activity.frameImages[0].performClick();
			// The progress dialog closes on the failure path as well.
			assertTrue(waitFor(() -> !activity.nativeDialog.isShowing(), 100));
		});
		assertEquals("Could not apply the frame", ShadowToast.getTextOfLatestToast());
		assertNull(activity.frameBitmaps[0]);
		// The retry, with the server reachable, succeeds.
		applyFrame(activity, 0);
		Bitmap framed = shown(activity);
		assertEquals(EffectServer.frameColor(activity.appState.frameIds.get(0)), framed.getPixel(0, 0));
		assertEquals(PHOTO, framed.getPixel(60, 45));
		assertFalse(activity.nativeDialog.isShowing());
		assertEquals(View.VISIBLE, activity.alphaSeekBar.getVisibility());

		// Moves to frame 1, then taps frame 0 again. The same bitmap object is shown and
		// processedUrl still holds frame 1's result, so no new request was made.
		applyFrame(activity, 1);
		String lastResult = activity.appState.processedUrl;
		activity.frameImages[0].performClick();
		// Runs all 30 rounds, giving any stray request time to arrive.
		waitFor(() -> false, 30);
		assertSame(framed, shown(activity));
		assertEquals(lastResult, activity.appState.processedUrl);
	}

	@Test
	public void sliderBlendsTheFrameOverThePhoto() throws Exception {
		EditActivity activity = open();
		applyFrame(activity, 0);
		shadowOf(activity.alphaSeekBar).getOnSeekBarChangeListener()
				.onProgressChanged(activity.alphaSeekBar, 50, true);
		int frame = EffectServer.frameColor(activity.appState.frameIds.get(0));
		int edge = shown(activity).getPixel(0, 0);
		assertEquals((Color.red(frame) + Color.red(PHOTO)) / 2.0, Color.red(edge), 2);
		assertEquals((Color.blue(frame) + Color.blue(PHOTO)) / 2.0, Color.blue(edge), 2);
		// The centre is photo in both layers, so blending leaves it unchanged.
		assertEquals(PHOTO, shown(activity).getPixel(60, 45));
	}

	@Test
	public void randomButtonAppliesAFrame() throws Exception {
		final EditActivity activity = open();
		activity.randomButton.performClick();
		// The index is chosen on tap; the framed picture arrives later.
		final int index = activity.selectedFrame;
		assertTrue(waitFor(() -> activity.frameBitmaps[index] != null, 300));
		assertEquals(EffectServer.frameColor(activity.appState.frameIds.get(index)), shown(activity).getPixel(0, 0));
	}

	@Test
	public void closeReopensTheEditorOnTheFramedPhoto() throws Exception {
		final EditActivity activity = open();
		applyFrame(activity, 0);
		activity.saveButton.performClick();
		// Close hides the dialog, then starts a new editor on the framed file.
		activity.saveDialog.findViewById(R.id.close).performClick();
		assertFalse(activity.saveDialog.isShowing());
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 300));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
		// The new editor's photo is the framed picture: border at the corner, photo at the centre.
		Bitmap reopened = BitmapFactory.decodeFile(next.getStringExtra("path"));
		assertEquals(EffectServer.frameColor(activity.appState.frameIds.get(0)), reopened.getPixel(0, 0));
		assertEquals(PHOTO, reopened.getPixel(60, 45));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveWritesTheShownPictureAndOpensTheDialog() throws Exception {
		final EditActivity activity = open();
		applyFrame(activity, 0);
		activity.saveButton.performClick();
		File saved = new File(activity.savedPath);
		// The name carries an eight-digit and a six-digit time stamp.
		assertTrue(saved.getName().matches("photo_art_\\d{8}_\\d{6}\\.png"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Photo Effect Art Pro"), saved.getParentFile());
		// PNG is lossless, so the file must match the shown bitmap pixel for pixel.
		assertTrue(BitmapFactory.decodeFile(activity.savedPath).sameAs(shown(activity)));
		// The first broadcast asks the media scanner to index the saved file.
		Intent scan = shadowOf((Application) app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		assertTrue(activity.saveDialog.isShowing());
		// The dialog's preview loads in the background, and its progress view is gone once it has.
		assertTrue(waitFor(() -> activity.dialogImage.getDrawable() != null, 300));
		assertEquals(View.GONE, activity.dialogProgress.getVisibility());
	}

	@Test
	public void dialogSharesSendsToWhatsAppRatesAndGoesHome() throws Exception {
		EditActivity activity = open();
		applyFrame(activity, 0);
		activity.saveButton.performClick();
		Uri saved = Uri.fromFile(new File(activity.savedPath));

		activity.saveDialog.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.saveDialog.findViewById(R.id.whatsapp_btn).performClick();
		// Without that package installed, the button only shows a toast and starts nothing.
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		// Installing a package of that name in the shadow package manager lets the send go
		// through.
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		activity.saveDialog.findViewById(R.id.whatsapp_btn).performClick();
		send = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp", send.getPackage());
		assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.saveDialog.findViewById(R.id.rate_btn).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Only the ending is checked: a view link ending in the app's package id.
		assertTrue(rate.getDataString().endsWith("?id=" + app.getPackageName()));

		activity.saveDialog.findViewById(R.id.home).performClick();
		assertFalse(activity.saveDialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lockedFrameUnlocksOnlyAfterAWatchedVideo() throws Exception {
		EditActivity activity = open();
		// First and last locked entries; the resource array needs at least two "1" values so that
		// one stays locked.
		int locked = Arrays.asList(activity.appState.frameLocks).indexOf("1");
		int stillLocked = Arrays.asList(activity.appState.frameLocks).lastIndexOf("1");
		activity.frameImages[locked].performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// 701 is the request code the editor uses for the video screen.
		assertEquals(701, request.requestCode);
		VideoScreen video = Robolectric.buildActivity(VideoScreen.class, request.intent).setup().get();
		// Built from the same intent, the video screen has already finished, with RESULT_CANCELED.
		assertTrue(video.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
		// A cancelled result keeps the lock.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, activity.lockIcons[locked].getVisibility());

		// RESULT_OK removes the lock, and the frame can then be applied.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, activity.lockIcons[locked].getVisibility());
		applyFrame(activity, locked);

		// A second AppState on the same base context rereads preferences as a fresh start would.
		// This shows the unlock was saved and the other lock kept.
		AppState nextStart = new AppState();
		// attachBaseContext is protected, so reflection attaches the context before onCreate.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, nextStart, "attachBaseContext",
				ClassParameter.from(Context.class, ((Application) app).getBaseContext()));
		nextStart.onCreate();
		assertEquals("0", nextStart.frameLocks[locked]);
		assertEquals("1", nextStart.frameLocks[stillLocked]);
	}
}
