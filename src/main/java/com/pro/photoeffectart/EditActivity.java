/*
 * Lets the user pick a frame for one photo, apply it, fade it with a seek bar, save the result as
 * a PNG and share it, with banner ads shown around each step. onCreate decodes the photo named in
 * the launching intent, builds one thumbnail cell per entry in appState.frameIds and wires ads and
 * listeners. Picking an unlocked frame either reuses the bitmap cached in frameBitmaps or hands
 * off to FrameFilter. applyFrameEffect and fetchProcessedImage then send the photo to
 * ImageProcessor and poll until a result can be shown, caching it per frame. startBackgroundTask
 * runs ProcessTask, which builds a new image path and relaunches this activity on it.
 */
package com.pro.photoeffectart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import tools.BitmapLoader;
import tools.FrameFilter;
import tools.ImageProcessor;
import tools.InterstitialLoader;
import tools.Settings;

import loader.ImageDecoder;
import options.PrintOptions;

import ads.AdEventListener;
import com.downloader.resume.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class EditActivity extends Activity implements OnClickListener {

	/**
	 * Shared singleton that supplies screen size, frame ids, lock flags, click counters and the
	 * URLs filled in by the processing callbacks.
	 */
	AppState appState = AppState.getInstance();

	LinearLayout mainLayout, bottomLayout, frameContainer;
	ImageView backButton, saveButton, randomButton, editedImage;
	FrameLayout photoFrame, adBar;
	HorizontalScrollView frameScroll;
	ProgressBar loadingBar;
	SeekBar alphaSeekBar;
	TextView internetText;
	Dialog saveDialog;
	Animation slideAnimation;

	/**
	 * These four arrays, like frameBitmaps, are parallel: index i in each refers to
	 * appState.frameIds.get(i), and all are sized and filled together in createFrameList.
	 */
	FrameLayout[] frameCells;
	ImageView[] frameImages;
	ImageView[] selectOverlays;
	ImageView[] lockIcons;

	/**
	 * -1 means no frame chosen yet. applyFrameAlpha checks it, but applyFrameEffect,
	 * fetchProcessedImage and ProcessTask index with it directly, so a frame must be selected
	 * before any of them runs.
	 */
	int selectedFrame = -1;
	int previousFrame = -1;
	boolean isSaving = false;
	String imageKey = "";
	/**
	 * Per-frame cache of processed results, filled in fetchProcessedImage. A null slot means that
	 * frame has not been processed yet, which is what sends a tap to FrameFilter instead of
	 * showing the cached bitmap.
	 */
	Bitmap[] frameBitmaps;
	String newImagePath;
	/**
	 * originalBitmap is the photo decoded from the intent and is what ProcessTask embeds.
	 * editedBitmap is what the screen shows and what the save button writes.
	 */
	Bitmap originalBitmap, editedBitmap;
	Uri imageUri;
	ProcessTask processTask;
	/**
	 * Holds only the second, 2000 ms timer started by ProcessTask, so cancelTimer can stop the
	 * relaunch that timer would trigger.
	 */
	CountDownTimer countDownTimer;
	String savedPath;
	Settings settings;
	DisplayImageOptions displayOptions;
	InterstitialLoader iAdsLoader;
	FrameLayout dialogAdBar;
	Dialog nativeDialog;
	FrameLayout nativeFrame;
	TextView nativeDesc;
	ImageView dialogImage;
	ProgressBar dialogProgress;
	
	Handler adHandler;
	/**
	 * Each save and each waiting dialog creates a fresh handler, which receives messages from that
	 * banner's AdEventListener.
	 */
	Handler saveHandler, nativeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Marks ads active in the shared state. The back button, the ad handler and countAdClick
		// switch this off, and saving or sharing switches it on again.
		appState.setAdActive(getApplicationContext(), true);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
		mainLayout = (LinearLayout) findViewById(R.id.main_linear);
		backButton = (ImageView) findViewById(R.id.back_btn);
		saveButton = (ImageView) findViewById(R.id.save_btn);
		randomButton = (ImageView) findViewById(R.id.random_btn);
		photoFrame = (FrameLayout) findViewById(R.id.photo_frame);
		frameScroll = (HorizontalScrollView) findViewById(R.id.horizontalview);
		frameContainer = (LinearLayout) findViewById(R.id.linear_scroll);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_linear);
		adBar = (FrameLayout) findViewById(R.id.adbar);
		loadingBar = (ProgressBar) findViewById(R.id.progressBar1);
		editedImage = (ImageView) findViewById(R.id.edited_image);
		alphaSeekBar = (SeekBar) findViewById(R.id.seekBarAlpha);
		internetText = (TextView) findViewById(R.id.internet);
		
		internetText.setVisibility(View.GONE);
		
		slideAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.from_toptobottom);

		// All sizes are scaled from a 720x1280 reference screen with integer division. For a
		// 1080x1920 screen the strip is 200*1920/1280 = 300 px high.
		LinearLayout.LayoutParams scrollParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, (appState.screenHeight * 200) / 1280);
		frameScroll.setLayoutParams(scrollParam);

		// Button side is 90/1280 of the screen height, for example 135 px on a 1920 px tall
		// screen.
		int dim = appState.screenHeight * 90 / 1280;
		LayoutParams backBtnParam = new FrameLayout.LayoutParams(dim, dim,
				Gravity.TOP | Gravity.LEFT);
		backButton.setLayoutParams(backBtnParam);

		LayoutParams saveBtnParam = new FrameLayout.LayoutParams(dim, dim,
				Gravity.TOP | Gravity.RIGHT);
		saveButton.setLayoutParams(saveBtnParam);

		LayoutParams randomBtnParam = new FrameLayout.LayoutParams(dim, dim,
				Gravity.TOP | Gravity.RIGHT);
		// A top margin of one button height stacks the random button directly below the save
		// button in the same top-right corner.
		randomBtnParam.topMargin = dim;
		randomButton.setLayoutParams(randomBtnParam);

		int loaderDim = appState.screenWidth * 120 / 720;
		LayoutParams loaderParam = new FrameLayout.LayoutParams(loaderDim,
				loaderDim, Gravity.CENTER);
		loadingBar.setLayoutParams(loaderParam);

		LayoutParams editLayParam = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		photoFrame.setLayoutParams(editLayParam);

		LayoutParams seekParam = new FrameLayout.LayoutParams(
				appState.screenWidth * 710 / 720, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		seekParam.topMargin = seekParam.bottomMargin = appState.screenHeight * 10 / 1280;
		alphaSeekBar.setLayoutParams(seekParam);
		int pad = appState.screenWidth * 30 / 720;
		alphaSeekBar.setPadding(pad, 0, pad, 0);

		int txtDim = appState.screenHeight * 70 / 1280;
		LayoutParams txtParam = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, txtDim, Gravity.TOP);
		internetText.setLayoutParams(txtParam);
		
		int txtSize = appState.screenWidth * 40 / 720;
		internetText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		randomButton.setOnClickListener(this);
		// The random button starts hidden, and nothing in this class makes it visible again.
		randomButton.setVisibility(View.GONE);
		
		// Saving stays disabled and half transparent until onFrameReady, so the save path never
		// sees a null editedBitmap from a normal frame flow.
		saveButton.setEnabled(false);
		ViewHelper.setAlpha(saveButton, 0.5f);

		// The strength slider only appears once a processed frame is ready to blend.
		alphaSeekBar.setVisibility(View.GONE);
		createFrameList();

		alphaSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// resetAlpha sets the progress in code, which reports fromUser as false,
						// so resetting to 100 does not trigger a costly re-blend.
						if (!fromUser)
							return;

						applyFrameAlpha(progress);

					}
				});

		// Permits all main-thread disk and network access above Gingerbread. The save handler
		// writes the PNG file on the UI thread, for example.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// If the intent has no extras or decoding throws, the exception is only printed:
		// originalBitmap stays null and the loading bar stays visible.
		try {
			Bundle data = getIntent().getExtras();
			originalBitmap = ImageDecoder.decode(data.getString("path"),
					data.getInt("orientation"));
			editedImage.setImageBitmap(originalBitmap);
			loadingBar.setVisibility(View.GONE);
			// The source URI is kept because BitmapLoader reloads the full photo from it for every
			// blend and for each processing request.
			imageUri = Uri.parse(data.getString("imageUri"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each finger lift on the strip counts toward the ad click limit. Returning false lets the
		// scroll view still handle the gesture.
		frameScroll.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					countAdClick();
				}
				return false;
			}
		});
		
		adBar.setVisibility(View.GONE);
		// Returning false from the callback only tells the Handler that the message was not
		// consumed. A message with what 1 shows the banner bar; any other message turns ads off
		// while the device is online.
		adHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					adBar.setVisibility(View.VISIBLE);
				}
				else {
					if (AppState.isConnected(getApplicationContext())) {
						appState.setAdActive(getApplicationContext(),
								false);
					}
				}
				return false;
			}
		});
		
		AdView adbanner = new AdView(this);
		adbanner.setAdUnitId(getResources().getString(R.string.banner_id));
		adbanner.setAdSize(AdSize.BANNER);
		adbanner.setAdListener(new AdEventListener(EditActivity.this, adHandler));
		adBar.addView(adbanner, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

		adbanner.loadAd(new AdRequest.Builder().build());
		
		settings = new Settings(this);
		
		iAdsLoader = new InterstitialLoader(this);
		// Only the expiry, error and close events matter here, and each of them starts the
		// background task. The loading events are ignored.
		iAdsLoader.setListener(new InterstitialLoader.ListenerHandler() {
			
			@Override
			public void onStartLoading() {
			}
			
			@Override
			public void onAdRequested() {
			}
			
			@Override
			public void onAdLoaded() {
			}
			
			@Override
			public void onAdExpired() {
				startBackgroundTask();
			}
			
			@Override
			public void onAdError(int errCode) {
				startBackgroundTask();
			}
			
			@Override
			public void onAdClosed() {
				startBackgroundTask();
			}
		});
		
		// When offline at start, the warning bar is shown at once, without the slide animation
		// used later.
		if (!AppState.isConnected(getApplicationContext())) {
			internetText.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Inflates one list item per frame id, sizes it from the reference screen, and fills the
	 * parallel arrays at the same index.
	 */
	private void createFrameList() {

		frameCells = new FrameLayout[appState.frameIds.size()];
		frameImages = new ImageView[appState.frameIds.size()];
		selectOverlays = new ImageView[appState.frameIds.size()];
		frameBitmaps = new Bitmap[appState.frameIds.size()];
		lockIcons = new ImageView[appState.frameIds.size()];

		// Cells are 180/720 of the width plus 7 px scaled margins on each side: on a 720 px screen
		// that is 180 + 14 = 194 px per cell, the step selectFrame scrolls by.
		int dim = appState.screenWidth * 180 / 720;
		int txtHeight = appState.screenWidth * 40 / 720;

		for (int i = 0; i < appState.frameIds.size(); i++) {

			View v = getLayoutInflater().inflate(R.layout.frame_list_item, null);

			frameCells[i] = (FrameLayout) v.findViewById(R.id.frame);
			selectOverlays[i] = (ImageView) v.findViewById(R.id.select);
			frameImages[i] = (ImageView) v.findViewById(R.id.image);
			TextView frameName = (TextView) v.findViewById(R.id.name);
			lockIcons[i] = (ImageView) v.findViewById(R.id.lock);

			// The overlay is always visible. Selection is shown by swapping its background between
			// the selected drawable and none.
			selectOverlays[i].setVisibility(View.VISIBLE);

			LayoutParams frameParam = new FrameLayout.LayoutParams(dim, dim,
					Gravity.CENTER);
			frameParam.leftMargin = frameParam.rightMargin = appState.screenWidth * 7 / 720;
			frameCells[i].setLayoutParams(frameParam);
			frameName.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, txtHeight, Gravity.BOTTOM));

			// A lock value of "0" means unlocked. Any other string shows the lock icon and routes
			// taps to VideoScreen.
			if (appState.frameLocks[i].equalsIgnoreCase("0")) {
				lockIcons[i].setVisibility(View.GONE);
			} else {
				lockIcons[i].setVisibility(View.VISIBLE);
			}

			// Thumbnail load results are ignored; a failed load just leaves the image view empty.
			Picasso.with(getApplicationContext())
					.load(AppState.getFrameThumbnail(appState.frameIds.get(i)))
					.into(frameImages[i], new Callback() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
						}
					});

			// Clicks are attached to the thumbnail image, not the cell, which is why the listener
			// compares against frameImages.
			frameImages[i].setOnClickListener(frameClickListener);
			frameContainer.addView(v);

		}
	}
	
	/**
	 * Does nothing but show the offline bar when there is no connection. Otherwise it walks every
	 * frame, marking the tapped one and clearing the overlay of all others.
	 */
	private OnClickListener frameClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			boolean internet = AppState.isConnected(getApplicationContext());

			if (internet) {

				for (int i = 0; i < frameImages.length; i++) {
					if (v == frameImages[i]) {
						if (appState.frameLocks[i].equalsIgnoreCase("0")) {

							countAdClick();
							
							internetText.setVisibility(View.GONE);
							
							selectOverlays[i]
									.setBackgroundResource(R.drawable.selected);

							// An uncached frame starts processing through FrameFilter. A cached
							// frame that is not already selected is swapped in directly, and
							// re-tapping the selected cached frame changes nothing.
							if (frameBitmaps[i] == null) {
								selectedFrame = i;
								resetAlpha();
								FrameFilter.apply(EditActivity.this);
							}
							else {
								if (selectedFrame != i) {
									selectedFrame = i;
									resetAlpha();
									editedBitmap = frameBitmaps[i];
									editedImage.setImageBitmap(editedBitmap);
								}
							}
						}
						else {
							// Remembers which locked frame was tapped so onActivityResult can
							// unlock that index. Request code 701 is the one onActivityResult
							// checks.
							clickedIndex = i;
							Intent intent = new Intent(EditActivity.this, VideoScreen.class);
							startActivityForResult(intent, 701);
						}
					} else {
						selectOverlays[i].setBackgroundResource(0);
					}
				}
			}
			else {
				// The warning bar only animates in when it is hidden, so repeated offline taps do
				// not restart the animation.
				if (internetText.getVisibility() == View.GONE) {
					internetText.setVisibility(View.VISIBLE);
					internetText.startAnimation(slideAnimation);
				}
			}
		}
	};

	int clickedIndex = 0;
	int lastFrame = -1;
	boolean adLoaded = false;
	
	/**
	 * The back key is swallowed. Leaving happens only through the back button, which also turns
	 * ads off, or through the home button in the save dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Handles the three top buttons: back finishes, save writes and shows the result dialog, and
	 * random selects a frame by index.
	 */
	@Override
	public void onClick(View v) {

		if (v == backButton) {
			appState.setAdActive(getApplicationContext(), false);
			finish();
		} else if (v == saveButton) {
			
			boolean internet = AppState.isConnected(getApplicationContext());
			
			if (internet) {
				
				internetText.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				
				// Files go to a fixed subfolder of the public Pictures directory, created on first
				// save.
				File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File dir = new File(rootDir, "Photo Effect Art Pro");

				if (!dir.exists()) {
					dir.mkdirs();
				}

				// The name is "photo_art_" plus the local time as yyyyMMdd_HHmmss plus ".png", so
				// two saves within the same second target the same path.
				String datetime = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				String name = "photo_art_" + datetime + ".png";

				savedPath = dir.getPath() + File.separator + name;
				try {
					// Try-with-resources closes the stream even if compress or flush throws, and
					// the outer catch turns such an IOException into the error toast.
					try (FileOutputStream fos = new FileOutputStream(new File(
							savedPath))) {
						// The quality value 100 is ignored by PNG, which is lossless.
						editedBitmap.compress(CompressFormat.PNG, 100, fos);
						fos.flush();
					}

					try {
						// From KitKat on, only the new file is scanned. Older versions get a
						// mounted broadcast for the whole Pictures directory.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
							Intent scanIntent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							scanIntent.setData(Uri.fromFile(new File(savedPath)));
							sendBroadcast(scanIntent);
						} else {
							Uri uri = Uri
									.parse("file://"
											+ Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_MOUNTED, uri));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The save dialog and its listeners are built once and reused for later saves.
					// Only its ad banner and preview are refreshed on each save.
					if (saveDialog == null) {
						saveDialog = new Dialog(EditActivity.this, R.style.Theme_Transparent);
						saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						saveDialog.setContentView(R.layout.save_dialog);
						saveDialog.setCancelable(false);
				
						LinearLayout mainLayout = (LinearLayout) saveDialog
								.findViewById(R.id.main_linear);
						FrameLayout topLayout = (FrameLayout)saveDialog.findViewById(R.id.top_linear);
						ImageView home = (ImageView) saveDialog
								.findViewById(R.id.home);
						TextView title = (TextView)saveDialog
								.findViewById(R.id.title);
						ImageView close = (ImageView) saveDialog
								.findViewById(R.id.close);
						FrameLayout imgframe = (FrameLayout)saveDialog.findViewById(R.id.image_frame);
						dialogImage = (ImageView)saveDialog.findViewById(R.id.image);
						dialogProgress = (ProgressBar)saveDialog.findViewById(R.id.progressBar1);
						dialogAdBar = (FrameLayout)saveDialog.findViewById(R.id.adbar);
						LinearLayout buttonLayout = (LinearLayout) saveDialog
								.findViewById(R.id.button_linear);
						LinearLayout whatsappButton = (LinearLayout) saveDialog
								.findViewById(R.id.whatsapp_btn);
						ImageView whatsappImage = (ImageView)saveDialog.findViewById(R.id.whatsappicon);
						TextView whatsapptext = (TextView)saveDialog.findViewById(R.id.whatsapptext);
						LinearLayout shareButton = (LinearLayout) saveDialog
								.findViewById(R.id.share_btn);
						ImageView shareImg = (ImageView)saveDialog.findViewById(R.id.shareicon);
						TextView shareTxt = (TextView)saveDialog.findViewById(R.id.sharetext);
						LinearLayout rateButton = (LinearLayout)saveDialog.findViewById(R.id.rate_btn);
						ImageView rateIcon = (ImageView)saveDialog.findViewById(R.id.rateicon);
						TextView rateText = (TextView)saveDialog.findViewById(R.id.ratetext);
						
//						Text
						int txtMarL = appState.screenWidth * 15/720;
						title.setPadding(txtMarL, 0, 0, 0);
						
//						Top Layout
						LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (appState.screenHeight * 100)/1280);
						topLayout.setLayoutParams(topParams);
						
//						Button Layout
						LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						buttonLayout.setLayoutParams(buttonParams);
						buttonLayout.setPadding(0, (appState.screenHeight*15)/1280, 0, (appState.screenHeight*25)/1280);
						
						int iconDim = appState.screenWidth * 80/720;
						
						LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconDim, iconDim);
						iconParams.bottomMargin = appState.screenWidth * 5/720;
						whatsappImage.setLayoutParams(iconParams);
						shareImg.setLayoutParams(iconParams);
						rateIcon.setLayoutParams(iconParams);
						
						// The preview frame is a square as wide as the screen.
						int imgDim = appState.screenWidth;
						LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(imgDim, imgDim);
						imgframe.setLayoutParams(fparams);
						
						int closeDim = appState.screenHeight * 80/1280;
						
						FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeDim, closeDim, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						closeParams.rightMargin = appState.screenWidth * 15/720;
						close.setLayoutParams(closeParams);
						
						int hdim = appState.screenHeight * 90/1280;
						int hw = appState.screenHeight * 90/1280;
						FrameLayout.LayoutParams homeParams = new FrameLayout.LayoutParams(hw, hdim, Gravity.LEFT | Gravity.CENTER_VERTICAL);
						homeParams.leftMargin = appState.screenWidth * 15/720;
						home.setLayoutParams(homeParams);
						
						mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER));

						FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
						dialogImage.setLayoutParams(frameParam);
						
						int prDim = appState.screenWidth/10;
						FrameLayout.LayoutParams progressParam = new FrameLayout.LayoutParams(prDim, prDim, Gravity.CENTER);
						dialogProgress.setLayoutParams(progressParam);
						
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scale(40));
						whatsapptext.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scale(27));
						shareTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scale(30));
						rateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scale(30));

						rateButton.setOnClickListener(new OnClickListener() {

							
							@Override
							public void onClick(View v) {
								// Opens this app's own store listing, built from its package name.
								String url = "https://play.google.com/store/apps/details?id="
										+ getPackageName();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
							}
						});

						close.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Closing the dialog does more than hide it: it also starts the
								// background task, which relaunches this screen on a newly built
								// image.
								if (saveDialog != null && saveDialog.isShowing())
									saveDialog.dismiss();
								
								startBackgroundTask();

							}
						});

						home.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Dismisses before finishing so the dialog is not left attached to
								// a finishing activity.
								if (saveDialog != null && saveDialog.isShowing())
									saveDialog.dismiss();
								finish();

							}
						});

						whatsappButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Any exception while building or starting the share intent is
								// printed and otherwise ignored.
								try {
									appState.setAdActive(getApplicationContext(), true);
									boolean isWhatsappInstalled = isWhatsAppInstalled();
									Uri uri = null;
									// On Jelly Bean and later a file URI is built. Earlier
									// versions parse the raw path string as the URI.
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
										uri = Uri
												.fromFile(new File(savedPath));
									} else {
										uri = Uri
												.parse(savedPath);
									}
									// The send intent is restricted to the one package that
									// isWhatsAppInstalled checks. If that package is absent, only
									// a toast is shown.
									if (isWhatsappInstalled) {
										Intent sendIntent = new Intent();
										sendIntent.setAction(Intent.ACTION_SEND);
										sendIntent.putExtra(Intent.EXTRA_STREAM,
												uri);
										sendIntent
												.setType("image/png");
										sendIntent.setPackage("com.whatsapp");
										startActivity(sendIntent);
									} else {
										Toast toast = Toast
												.makeText(
														EditActivity.this,
														"WhatsApp not Installed",
														Toast.LENGTH_SHORT);
										toast.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						shareButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Turns ads back on, then offers the saved file to any app that
								// accepts an image/png stream.
								appState.setAdActive(getApplicationContext(), true);
								File imagefile = new File(savedPath);
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imagefile));
								sendIntent.setType("image/png");
								startActivity(Intent.createChooser(sendIntent, "Share using"));
							}
						});

					}
					
					// The previous banner is removed and the bar hidden, so each save shows only
					// the new banner, and only once saveHandler receives a message with what 1.
					dialogAdBar.removeAllViews();
					dialogAdBar.setVisibility(View.GONE);
					
					saveHandler = new Handler(new Handler.Callback() {
						
						@Override
						public boolean handleMessage(Message msg) {
							if (msg.what == 1) {
								dialogAdBar.setVisibility(View.VISIBLE);
							}
							
							return false;
						}
					});
					
					AdView adbanner = new AdView(this);
					adbanner.setAdUnitId(getResources().getString(R.string.banner_id));
					adbanner.setAdSize(AdSize.BANNER);
					adbanner.setAdListener(new AdEventListener(EditActivity.this, saveHandler));
					dialogAdBar.addView(adbanner, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

					adbanner.loadAd(new AdRequest.Builder().build());

					loadingBar.setVisibility(View.GONE);
					
					dialogProgress.setVisibility(View.VISIBLE);
					
					// The preview is read back from the written file. The spinner hides only on
					// success and stays visible if loading fails.
					Picasso.with(getApplicationContext()).load(new File(savedPath)).into(dialogImage, new Callback() {
						
						@Override
						public void onError() {
							dialogProgress.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onSuccess() {
							dialogProgress.setVisibility(View.GONE);
						}
					});
					
					appState.setAdActive(getApplicationContext(), true);

					// The dialog is shown only after the file has been written. An IOException
					// during writing skips the dialog, hides the loading bar and says so.
					if (saveDialog != null && !saveDialog.isShowing()) {
						saveDialog.show();
					}

				} catch (IOException e) {
					e.printStackTrace();
					loadingBar.setVisibility(View.GONE);
					Toast.makeText(EditActivity.this, "Could not save the picture", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				if (internetText.getVisibility() == View.GONE) {
					internetText.setVisibility(View.VISIBLE);
					internetText.startAnimation(slideAnimation);
				}
			}

		} else if (v == randomButton) {
			// nextInt(size - 1) gives 0 to size - 2, so the last frame is not picked. The list
			// needs at least two frames, since nextInt throws on zero.
			int index = new Random().nextInt(appState.frameIds.size() - 1);
			selectFrame(index);
		}

	}
	
	/**
	 * On an OK result from the VideoScreen request, unlocks the remembered frame in memory, in
	 * storage and on screen. Any other result leaves the lock as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 701) {
			if (resultCode == RESULT_OK) {
				appState.frameLocks[clickedIndex] = "0";
				// Stored as the array's toString form, for example ["0","1"] becomes "[0, 1]".
				AppState.saveFrameLocks(Arrays.toString(appState.frameLocks));
				lockIcons[clickedIndex].setVisibility(View.GONE);
			}
		}
	}

	// Blends the selected frame onto the full-size photo at the given strength
	private void applyFrameAlpha(int progress) {
		// Nothing happens until a frame is selected and its processed bitmap is cached.
		if (selectedFrame != -1) {
			Bitmap frame = frameBitmaps[selectedFrame];
			if (frame != null) {
				// The photo is reloaded from the URI at up to 1920 px on every slider change
				// rather than reused, and blended with the cached frame at the slider's progress.
				editedBitmap = FrameFilter.blend(BitmapLoader.load(imageUri, getContentResolver(), 1920), frame, progress);
				editedImage.setImageBitmap(editedBitmap);
			}
		}
	}

	/**
	 * Same selection steps as the tap listener, minus the lock and connection checks, plus
	 * scrolling the strip so the chosen cell is at its left edge.
	 */
	private void selectFrame(final int index) {
		for (int i = 0; i < frameImages.length; i++) {
			if (i == index) {
				countAdClick();
				internetText.setVisibility(View.GONE);
				selectOverlays[i].setBackgroundResource(R.drawable.selected);
				selectedFrame = i;
				// Unlike the tap listener, this resets the slider and reprocesses or swaps even
				// when the index is already selected.
				resetAlpha();

				
				if (frameBitmaps[i] == null) {
					FrameFilter.apply(this);
				}
				else {
					editedBitmap = frameBitmaps[i];
					editedImage.setImageBitmap(editedBitmap);
				}

				// Posting defers the scroll until the scroll view has handled pending layout.
				frameScroll.post(new Runnable() {
					@Override
					public void run() {
						// 194/720 of the width is one cell plus its two margins, so the loop adds
						// index cell widths. For index 3 on a 720 px screen it scrolls to 582.
						int w = appState.screenWidth*194/720;
						int scrollTo = 0;
						for (int i = 0; i < appState.frameIds.size(); i++) {
							if (i == index) {
								break;
							}
							scrollTo += w;
						}
						frameScroll.scrollTo(scrollTo, 0);
					}
				});
			} else {
				selectOverlays[i].setBackgroundResource(0);
			}
		}

	}

	/**
	 * Shows the waiting dialog, loads the photo at 1920 px high, or 1080 px when settings say low
	 * resolution, and sends it to ImageProcessor with the selected frame id.
	 */
	public final void applyFrameEffect() {

		showNativeAdDialog();
		
		int maxHeight = 1920;
		
		if (!settings.isHighRes()) {
			maxHeight = 1080;
		}
		
		Bitmap resized = BitmapLoader.load(imageUri, getContentResolver(), maxHeight);
		
		// The result arrives through the callback, not as a return value.
		ImageProcessor.process(getApplicationContext(), resized, imageKey, imageUri, 16, appState.frameIds.get(selectedFrame), PrintOptions.PrintTypes.NORMAL, settings.getMode(), new ResultCallback() {
			
			@Override
			public void onSuccess(byte[] bytes) {
				// The decoded response becomes the processed URL. After a 2500 ms delay,
				// fetchProcessedImage runs on the UI thread.
				appState.processedUrl = AppState.decode(bytes);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fetchProcessedImage();
							}
						});
					}
				}, 2500);
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				throwable.printStackTrace();
				// Failures end in onFrameFailed, which closes the waiting dialog and shows a
				// toast.
				onFrameFailed();
			}
		});
	}
	
	/**
	 * Asks ImageProcessor for the result using the stored timestamp. If no remote image is ready
	 * yet it calls itself again at once, with no delay, until one is ready or a request fails.
	 */
	public final void fetchProcessedImage() {
		
		String timeStamp = appState.getTimestamp();
		// Long.valueOf throws NumberFormatException if the stored timestamp is not a number.
		ImageProcessor.fetch(imageKey, Long.valueOf(timeStamp), new ResultCallback() {
			
			@Override
			public void onSuccess(byte[] bytes) {
				appState.thumbnailUrl = AppState.decode(bytes);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (appState.hasRemoteImage()) {
							ImageLoader.getInstance().displayImage(appState.getRemoteImageUrl(), editedImage, displayOptions, new SimpleImageLoadingListener() {

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// The loaded bitmap is both shown and cached under the
									// selected frame, so later taps on that frame skip processing.
									editedBitmap = loadedImage;
									frameBitmaps[selectedFrame] = loadedImage;
									loadingBar.setVisibility(View.GONE);
									// Stops a pending ProcessTask relaunch timer before enabling
									// the controls.
									cancelTimer();
									onFrameReady();
								}	
							});
						}
						else {
							fetchProcessedImage();
						}
					}
				});
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				throwable.printStackTrace();
				onFrameFailed();
			}
		});
	}
	
	/**
	 * Each counted interaction adds one. With clickLimit 3, the fourth count exceeds it, resets
	 * the counter to 0 and turns ads off.
	 */
	final void countAdClick() {
		appState.clickCount += 1;
		if (appState.clickCount > appState.clickLimit) {
			appState.clickCount = 0;
			appState.setAdActive(getApplicationContext(), false);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
	 * is the only false result.
	 */
	final boolean isWhatsAppInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Builds the waiting dialog on first use, then on each call refills its ad slot with a new
	 * banner and shows the dialog if it is not already showing.
	 */
	private void showNativeAdDialog() {
		
		if (nativeDialog == null) {
			
			nativeDialog = new Dialog(EditActivity.this, R.style.Theme_Transparent);
			nativeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			nativeDialog.setContentView(R.layout.native_dialog);
			nativeDialog.setCancelable(false);
	
			LinearLayout mainLayout = (LinearLayout) nativeDialog
					.findViewById(R.id.main_linear);
			nativeFrame = (FrameLayout)nativeDialog.findViewById(R.id.native_frame);
			LinearLayout loaderLayout = (LinearLayout)nativeDialog.findViewById(R.id.loader_linear);
			nativeDesc = (TextView)nativeDialog.findViewById(R.id.desc);
			loaderLayout.setVisibility(View.VISIBLE);
			
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));

			int iconDim = appState.screenHeight * 80/1280;
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconDim, iconDim);
			iconParams.rightMargin = appState.screenWidth * 15/720;

			int h = appState.screenHeight * 100/1280;
			LinearLayout.LayoutParams loaderParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
			loaderLayout.setLayoutParams(loaderParams);

			
			nativeDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scale(40));

		}
		
		// nextInt(3) yields 0, 1 or 2: values 0 and 1 (two in three) load the Google banner, and 2
		// loads the Facebook Audience Network banner.
		int value = new Random().nextInt(3);
		
		nativeFrame.setVisibility(View.VISIBLE);
		nativeFrame.removeAllViews();
		
		if (value <= 1) {
			
			// The Google banner slot stays hidden until nativeHandler receives a message with what
			// 1.
			nativeFrame.setVisibility(View.GONE);
			
			nativeHandler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 1) {
						nativeFrame.setVisibility(View.VISIBLE);
					}
					
					return false;
				}
			});
			
			AdView adbanner = new AdView(this);
			adbanner.setAdUnitId(getResources().getString(R.string.banner_id));
			adbanner.setAdSize(AdSize.BANNER);
			adbanner.setAdListener(new AdEventListener(EditActivity.this, nativeHandler));
			nativeFrame.addView(adbanner, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

			adbanner.loadAd(new AdRequest.Builder().build());
		}
		else {
			
			try {
				// Any exception while creating or loading the Facebook banner is printed and
				// leaves the slot empty.
				com.facebook.ads.AdView adView = new com.facebook.ads.AdView(EditActivity.this, getResources().getString(R.string.banner_id_fb), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
				adView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
				nativeFrame.addView(adView);
				adView.loadAd();
			}
			catch (Exception e) {
		        e.printStackTrace();
			}
		}
		
		if (nativeDialog != null && !nativeDialog.isShowing())
			nativeDialog.show();
		
	}

	/**
	 * Called only after a processed image has loaded. It unlocks saving and the strength slider
	 * and closes the waiting dialog.
	 */
	private void onFrameReady() {
		saveButton.setEnabled(true);
		ViewHelper.setAlpha(saveButton, 1.0f);
		alphaSeekBar.setVisibility(View.VISIBLE);
		if (nativeDialog != null && nativeDialog.isShowing()) {
			nativeDialog.dismiss();
		}
	}

	// Ends a failed request: closes the waiting dialog and tells the user. Tapping the frame again
	// starts a new request.
	private void onFrameFailed() {
		// Called from both processing callbacks and from ProcessTask, each of which runs after
		// showNativeAdDialog has created the dialog.
		nativeDialog.dismiss();
		Toast.makeText(this, "Could not apply the frame", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 100 is the slider position each newly selected frame starts from.
	 */
	private void resetAlpha() {
		alphaSeekBar.setProgress(100);
	}
	
	/**
	 * Runs the embed-and-extract step off the UI thread. The outcome travels through the
	 * newImagePath field, not the task's return value.
	 */
	private final class ProcessTask extends AsyncTask {

		private String process() {
			
			try {
				// The patch id is "new_" plus the frame id; substring(4) strips that 4-character
				// prefix again, so extract receives the plain frame id.
				String patchId = "new_" + appState.frameIds.get(selectedFrame);
				String embededPath = ImageProcessor.embed(originalBitmap, patchId);
				// Only the text before the first "%%%" in embed's result is used as the image URL.
				String imageUrl = embededPath.split ("%%%")[0];
				newImagePath = ImageProcessor.extract (imageUrl, patchId.substring(4));
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure leaves newImagePath null, which onPostExecute treats as a failed
				// frame.
				newImagePath = null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Without a new image, embedding or extracting failed: stays on this image and says so.
			if (newImagePath == null) {
				onFrameFailed();
				return;
			}
			// Two chained timers wait 500 ms and then 2000 ms before relaunching. Only the second
			// is kept in countDownTimer, so cancelTimer can stop it.
			new CountDownTimer(500, 100) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					
					
				}
				
				@Override
				public void onFinish() {
					
					countDownTimer = new CountDownTimer(2000, 100) {

						@Override
						public void onTick(long arg0) {
						}

						@Override
						public void onFinish() {
							Intent intent = new Intent(EditActivity.this, EditActivity.class);
							intent.putExtra("imageUri", imageUri.toString());
							intent.putExtra("path", newImagePath);
							intent.putExtra("index", selectedFrame);
							// Orientation is 0 when the photo is at least as wide as it is tall,
							// otherwise 1. The relaunched onCreate passes it to ImageDecoder with
							// the new path.
							intent.putExtra("orientation", originalBitmap.getWidth() >= originalBitmap.getHeight() ? 0 : 1);
							startActivity(intent);
							if (nativeDialog != null && nativeDialog.isShowing())
								nativeDialog.dismiss();
							// The new instance replaces this one, so the back stack keeps a single
							// edit screen.
							EditActivity.this.finish();
						}
					}.start();
				}
			}.start();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return process();
		}
	
	}
	
	/**
	 * Shows the waiting dialog, cancels any running ProcessTask, and starts a new one.
	 */
	public final void startBackgroundTask () {
		
		showNativeAdDialog();
		
		// cancel(true) may interrupt the old task. A cancelled AsyncTask gets onCancelled instead
		// of onPostExecute, so it does not relaunch the screen.
		if (processTask != null)
			processTask.cancel(true);
		
		processTask = new ProcessTask();
		processTask.execute();
	}
	
	/**
	 * Clears the field after cancelling so a second call does nothing. Exceptions from cancel are
	 * swallowed.
	 */
	final void cancelTimer () {
		if (countDownTimer != null) {
			try {
				countDownTimer.cancel();
				countDownTimer = null;
				
			}
			catch (Exception e) {}
		}
	}
	
}
