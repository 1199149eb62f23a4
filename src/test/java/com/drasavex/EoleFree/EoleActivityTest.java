/*
 * Robolectric's activity controller drives EoleActivity, while the tests press dialog buttons,
 * dispatch touch, key and sensor events, and call EoleJNILib's static methods. The tests check
 * what the activity passes on through the messages logged under the "EoleEngine" tag, which
 * engine(), last() and waitFor() read back. Most tests begin with start(). Tests that need the
 * surface then call createSurface() and wait for the init message before going on. The @After
 * method pauses any activity still resumed, so each test ends with it paused.
 */
package com.drasavex.EoleFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the activity, started as its user starts it, with the engine's part played by calls
 * to EoleJNILib and what reached the engine read from the engine stand-in's log.
 */
@RunWith(EoleTestRunner.class)
public class EoleActivityTest
{
	private ActivityController<EoleActivity> controller;
	private EoleActivity activity;

	/** The program's start: the licence accepted, the surface made, a few frames, then a pause. */
	@Test
	public void startRendersAndPauses() throws Exception
	{
		// setup() runs create, start and resume, so the licence dialog is already up when it is
		// asserted.
		controller = Robolectric.buildActivity(EoleActivity.class).setup();
		activity = controller.get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(layout().getChildAt(0) instanceof MySurfaceView);
		assertTrue(layout().getChildAt(1) instanceof AdView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// One MediaPlayer slot per sound id, so ids 0 to 14.
		assertEquals(15, activity.mAudioPlayer.length);
		click(AlertDialog.BUTTON_POSITIVE);

		// The fake holder never fires its callbacks by itself. The 320 by 470 size sent here
		// reappears in the expected init message.
		createSurface();
		waitFor("nativeInit 320 470 English (United States)");
		// Gives the render thread time after init, so the pause arrives while it is running.
		Thread.sleep(100);
		controller.pause();
		assertEquals("nativePause", last());
	}

	@Test
	public void eulaAcceptedIsNotShownAgain()
	{
		start();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// Acceptance is kept in preferences that outlive the first activity, so the second setup
		// shows no dialog and the latest one is still the first.
		Robolectric.buildActivity(EoleActivity.class).setup();
		assertEquals(eula, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eulaCannotBeCancelledAndRefuseFinishes()
	{
		controller = Robolectric.buildActivity(EoleActivity.class).setup();
		activity = controller.get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is not cancellable, so back leaves it showing and the activity alive.
		eula.onBackPressed();
		assertTrue(eula.isShowing());
		assertFalse(activity.isFinishing());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseThenResumeRestoresContext() throws Exception
	{
		start();
		createSurface();
		waitFor("nativeInit 320 470 English (United States)");
		controller.pause();
		assertEquals("nativePause", last());
		// The restore message carries the 320 by 470 size given before the pause.
		controller.resume();
		waitFor("nativeRestoreContext 320 470");
	}

	@Test
	public void touchIsPressedWhileDownOrMoving()
	{
		start();
		View view = layout().getChildAt(0);
		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. Down and move
		// log true as the pressed flag and up logs false, each with that event's coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		assertEquals("nativeTouchScreen 100 200 true", last());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 210, 0));
		assertEquals("nativeTouchScreen 110 210 true", last());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 220, 0));
		assertEquals("nativeTouchScreen 120 220 false", last());
	}

	@Test
	public void accelerometerReachesEngineWhileResumed()
	{
		// Built without setup so that the accelerometer is registered with the shadow
		// SensorManager before the lifecycle runs and the activity looks for it.
		controller = Robolectric.buildActivity(EoleActivity.class);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		controller.setup();
		activity = controller.get();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1.5f, -2, 9.8f }).build());
		assertEquals("nativeAcceleroMeter 1.5 -2 9.8", last());
		controller.pause();
		// After the pause the activity is no longer a sensor listener, so later events don't reach
		// the engine.
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void backKeyAsksEngineThenQuitDialogNoKeepsRunning()
	{
		start();
		// A true return means the back key was consumed rather than finishing the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("nativeBackButton", last());
		assertEquals("Quit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void engineAskForQuitFromItsThreadShowsQuitDialog() throws Exception
	{
		start();
		// Calls askForQuit from another thread, as the engine's own thread would. click() idles
		// the main looper first, so whatever the call posted there has run before the button is
		// pressed.
		Thread engine = new Thread(EoleJNILib::askForQuit);
		engine.start();
		engine.join();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void soundPlaysStopsAndSetsVolume()
	{
		// loadSound starts an activity if none exists and returns the player in that slot.
		MediaPlayer player = loadSound(5);
		EoleJNILib.playAudio(5, 100, false);
		assertTrue(player.isPlaying());
		// A volume of 50 gives a left volume of 0.5, so the value is taken out of 100.
		EoleJNILib.setVolumeAudio(5, 50);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		EoleJNILib.stopAudio(5);
		assertFalse(player.isPlaying());
		EoleJNILib.playAudio(5, 100, false);
		EoleJNILib.stopAllAudio();
		assertFalse(player.isPlaying());
	}

	@Test
	public void soundTwoAndThreeKeepPlayingOthersRestart()
	{
		MediaPlayer kept = loadSound(2);
		MediaPlayer restarted = loadSound(4);
		EoleJNILib.playAudio(2, 100, false);
		EoleJNILib.playAudio(4, 100, false);
		// Both players advance 500 ms. After the second play, id 2 keeps position 500 and id 4 is
		// back at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		EoleJNILib.playAudio(2, 100, false);
		EoleJNILib.playAudio(4, 100, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, kept.getCurrentPosition());
		assertEquals(0, restarted.getCurrentPosition());
	}

	@Test
	public void onlyLoopingSoundComesBackAfterPause()
	{
		MediaPlayer loop = loadSound(0);
		MediaPlayer once = loadSound(1);
		// Only id 0 is set to loop. After pause and resume it plays again and id 1 does not.
		EoleJNILib.playAudio(0, 100, true);
		EoleJNILib.playAudio(1, 100, false);
		controller.pause();
		assertFalse(loop.isPlaying());
		controller.resume();
		assertTrue(loop.isPlaying());
		assertFalse(once.isPlaying());
	}

	@Test
	public void filesAreWrittenReadAndRemovedInHome()
	{
		start();
		byte[] save = { 1, 2, 3 };
		// A true return means the write succeeded.
		assertTrue(EoleJNILib.writeFile("home/save", save));
		assertArrayEquals(save, EoleJNILib.getFile("home/save"));
		assertFalse(EoleJNILib.removeFile("home/save"));
		assertTrue(EoleJNILib.removeFile("home/save"));
	}

	@Test
	public void getFileReadsAssetsAndMissingFileIsEmpty()
	{
		start();
		// A path without "home/" is read from the assets. A missing file gives a zero-length
		// array, not null, in the home folder and in the assets alike.
		assertEquals("eole\n", new String(EoleJNILib.getFile("test.txt")));
		assertEquals(0, EoleJNILib.getFile("home/none").length);
		assertEquals(0, EoleJNILib.getFile("none.txt").length);
	}

	@Test
	public void playerNameTypedReachesEngine() throws Exception
	{
		start();
		createSurface();
		waitFor("nativeInit 320 470 English (United States)");
		typePlayerName("Zoe");
		// The name reaches the engine through the render thread, so the test polls for it rather
		// than reading last().
		waitFor("nativeSetPlayerName Zoe");
		assertEquals("Zoe", activity.getSharedPreferences("player", Context.MODE_PRIVATE).getString("player_name", null));
	}

	@Test
	public void emptyPlayerNameSavesNothing()
	{
		start();
		// With empty text OK skips both the save and the callback.
		typePlayerName("");
		assertFalse(activity.getSharedPreferences("player", Context.MODE_PRIVATE).contains("player_name"));
	}

	@Test
	public void adBannerShowsLoadsHidesAndDismissPausesAds() throws Exception
	{
		start();
		createSurface();
		View banner = layout().getChildAt(1);
		assertEquals(48, banner.getPaddingLeft());
		assertEquals(396, banner.getPaddingTop());
		// showAd takes effect through the main looper, so the test idles before checking
		// visibility.
		EoleJNILib.showAd(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// Clearing the log means the waitFor below passes only on a message sent after this
		// showAd(true).
		ShadowLog.reset();
		EoleJNILib.showAd(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Desactivate ads for 5 minutes by clicking on it", ShadowToast.getTextOfLatestToast());
		waitFor("nativeDesactiveAds 10");

		// Dismissing the ad screen thanks the user and sends 300, which is the toast's 5 minutes
		// times 60 seconds.
		activity.onDismissScreen((AdView) banner);
		assertEquals("Thank you ! Ads desactivate for 5 minutes", ShadowToast.getTextOfLatestToast());
		waitFor("nativeDesactiveAds 300");
	}

	@Test
	public void engineToastShowsItsText()
	{
		start();
		// The text and the duration both pass through unchanged once the main looper has run the
		// posted toast.
		EoleJNILib.showToastMsg("Level 2", Toast.LENGTH_LONG);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Level 2", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void openWebViewsTheUri()
	{
		start();
		// Robolectric records the started intent rather than opening it, so its action and URI can
		// be read back.
		EoleJNILib.openWeb("https://example.com/eole");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/eole", intent.getDataString());
	}

	@After
	public void pauseRendering()
	{
		// Skipped when no activity was built or a test already paused it.
		if (activity != null && activity.isResumed())
			controller.pause();
	}

	private void start()
	{
		controller = Robolectric.buildActivity(EoleActivity.class).setup();
		activity = controller.get();
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(int button)
	{
		// Idling before the click lets a dialog posted from another thread appear. Idling after it
		// runs whatever the click posted before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RelativeLayout layout()
	{
		// The content view's first child is the activity's RelativeLayout: surface view at index
		// 0, banner at index 1.
		return (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void createSurface()
	{
		// Calls surfaceCreated on every callback the view registered, then emits surfaceChanged in
		// RGBA_8888 at 320 by 470.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((MySurfaceView) layout().getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
	}

	private MediaPlayer loadSound(int id)
	{
		if (activity == null)
			start();
		// Every data source gets a 1000 ms duration and no preparation delay, so the 500 ms idle
		// in the restart test stays inside the sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		EoleJNILib.setupAudioFile("test.ogg", id);
		return activity.mAudioPlayer[id];
	}

	private void typePlayerName(String name)
	{
		// getPlayerName opens the name dialog, which appears once the looper is idled.
		EoleJNILib.getPlayerName();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static List<String> engine()
	{
		// Keeps the messages in the order they were logged.
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EoleEngine"))
			calls.add(item.msg);
		return calls;
	}

	private static String last()
	{
		List<String> calls = engine();
		// With nothing logged yet, get(-1) throws IndexOutOfBoundsException.
		return calls.get(calls.size() - 1);
	}

	/** Waits up to two seconds for the render thread to send that call to the engine. */
	private static void waitFor(String call) throws InterruptedException
	{
		// Polls every 10 ms, 200 times. The final assert repeats the check and, on failure, lists
		// every logged call in its message.
		for (int i = 0; i < 200 && !engine().contains(call); i++)
			Thread.sleep(10);
		assertTrue(call + " in " + engine(), engine().contains(call));
	}
}
