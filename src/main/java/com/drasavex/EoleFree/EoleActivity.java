/*
 * Hosts a full-screen landscape game whose logic lives in native code, reached through EoleJNILib.
 * The UI thread handles the lifecycle, surface callbacks, touch and accelerometer input, while a
 * separate render thread owns the EGL context and calls nativeUpdate in a loop. Rendering runs
 * only while the activity is resumed and the surface exists, and two semaphores make startRenderer
 * and stopRenderer block until that thread has begun or finished. Native code calls back into the
 * public audio, toast, ad and dialog methods, which post to Handlers or runOnUiThread where views
 * are touched, and volatile flags carry UI events back to the render thread.
 */
package com.drasavex.EoleFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class EoleActivity extends Activity implements SurfaceHolder.Callback, Runnable, SensorEventListener, EoleTextActivity.OnPlayerNameEnter, AdListener
{
	/**
	 * Fifteen players indexed by sound id 0 to 14, created in onCreate; any other id throws
	 * ArrayIndexOutOfBoundsException in the audio methods below.
	 */
	MediaPlayer[] mAudioPlayer;
	/**
	 * True for a player that was looping when pauseAudio paused it, so unPauseAllAudio knows which
	 * ones to restart.
	 */
	boolean[] mAudioIsPaused;
	/**
	 * Kept apart from SHOW (0) and HIDE (4) so the same handler can tell a toast request from a
	 * visibility change.
	 */
	private static final int TOAST_MSG = 10;
	
	private MySurfaceView _view;
	/**
	 * Written on the UI thread and polled by the render thread; setting it false makes both render
	 * loops exit.
	 */
	private volatile boolean _rendering;
	
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	private AdView mAdView;
	
	/**
	 * Set to false by onDismissScreen; the render loop then sets it back to true and disables ads
	 * natively for 300.
	 */
	private volatile boolean mCallViewAds;
	/**
	 * Set by onPlayerNameEnter on the UI thread and cleared by the render loop once it has passed
	 * the stored name to native code.
	 */
	private volatile boolean mMustSavePlayerName;
	
	/**
	 * View size read at each renderer start and handed to native init or restore; surfaceChanged
	 * also uses it for the banner position.
	 */
	private int _width;
	private int _height;
	
	/**
	 * Chosen once in the constructor and reused for every window surface and context the render
	 * thread creates.
	 */
	private EGLConfig _glcfg;
	
	/**
	 * Built with the no-argument Handler, so messages run on the thread that constructs the
	 * activity; openTextbox posts here to open the name entry screen.
	 */
	private Handler mHandlerTextName = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case (SHOW_NAME) :
					
					EoleTextActivity.show(EoleActivity.this);
					break;
				default :
					break;
			}

		}
	};
	
	/**
	 * Receives ShowAd and showToastMsg posts from any thread and applies them to views on the
	 * activity's thread; the message code is either a visibility or TOAST_MSG.
	 */
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{ 
			switch (msg.what) 
			{ 				
				case SHOW:
					mAdView.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), "Desactivate ads for 5 minutes by clicking on it", Toast.LENGTH_LONG).show();
					mAdView.loadAd(new AdRequest()); 
				    break; 
				    
				case HIDE:
				    mAdView.setVisibility(View.INVISIBLE); 
				    break;
				case TOAST_MSG:
				{
					// arg1 carries the toast length given to showToastMsg.
					String datas = msg.getData().getString("message");
					Toast.makeText(getApplicationContext(), datas, msg.arg1).show();
					break;
				}
					
			} 
		}
	};	

	/**
	 * Called by the render thread each time a new context is made current: the first time it
	 * initialises the native game with the view size and the locale's display name, later times it
	 * only restores native GL state for the fresh context.
	 */
	protected void onRenderStartup(GL10 gl)
	{
		if (!mIsInit)
		{
			Locale loc = getResources().getConfiguration().locale;
			String lang = loc.getDisplayName();
			EoleJNILib.nativeInit(_width, _height, lang);
			mIsInit = true;
		}
		else
		{
			EoleJNILib.nativeRestoreContext(_width, _height);
		}
	}

	protected void onRenderFrame(GL10 gl)
	{

	}

	protected void onRenderPause(GL10 gl)
	{
		EoleJNILib.nativePause();
	}

	protected final int getWidth()
	{
		return _width;
	}

	protected final int getHeight()
	{
		return _height;
	}

	/**
	 * Runs before onCreate: initialises the default EGL display and asks for one config with at
	 * least a 16-bit depth buffer, kept in _glcfg.
	 */
	public EoleActivity()
	{
		EGL10 egl10 = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int version[] = new int[2];
		egl10.eglInitialize(display, version);
		int config_spec[] =
			{ EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		EGLConfig config[] = new EGLConfig[1];
		int config_num[] = new int[1];
		egl10.eglChooseConfig(display, config_spec, config, config.length, config_num);
		_glcfg = config[0];
	}

	@Override
	public void onCreate(Bundle bd)
	{
		super.onCreate(bd);

		mMustSavePlayerName = false;
		
		Eula.show(this);

		// Pour ouvrir des fichiers dans les assets ou dossiers cache appli
		EoleJNILib.setAssetManager(this.getAssets(), this);

		// set no title
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// set full screen
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// set the screen always on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The view receives touches and gives its holder to the render thread; this activity is
		// the holder's callback, so surface creation and destruction drive the renderer.
		_view = new MySurfaceView(this);
		_view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		_view.getHolder().addCallback(this);
		
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// Create the adView
	    mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");    
	    mAdView.setAdListener(this);  
	    
	    RelativeLayout layout = new RelativeLayout(this);
	    layout.addView(_view);
	    layout.addView(mAdView);
	    
	    // True means no ad dismissal is waiting for the render loop to report.
	    mCallViewAds = true;

		// The window features above must be requested before content is set.
		this.setContentView(layout);
		
		try
		{
			// All fifteen players are built up front; setupAudioFile later gives each its data
			// source.
			if (mAudioPlayer == null)
			{
				mAudioPlayer = new MediaPlayer[15];
				mAudioIsPaused = new boolean[15];


				for (int i = 0; i < 15; i++)
				{
					mAudioPlayer[i] = new MediaPlayer();
					mAudioIsPaused[i] = false;					
				}
			}
		}
		catch (NullPointerException e)
		{
			Log.e("Eole", "create audio player failed");
		}

		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is always consumed; native code gets the first say, and only when it
		// returns false is the quit dialog offered.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!EoleJNILib.nativeBackButton())
			{
				askForQuit();
				return true;
			}
			else
			{
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		EoleJNILib.nativeDone();
		// Native teardown runs before the players are released, and the process then ends with
		// System.exit, so static state such as EoleJNILib's fields does not carry into a later
		// launch.
		for (int i = 0; i < 15; i++)
		{			
			mAudioPlayer[i].release();
		}

		mIsInit = false;
		super.onDestroy();
		System.exit(0);
	}

	public void onStop()
	{
		super.onStop();

	}

	public void onResume()
	{
		super.onResume();

		// Registered here and unregistered in onPause, so accelerometer values reach native code
		// only while the activity is resumed.
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		
		_resumed = true;
		// Rendering needs both a resumed activity and a live surface; whichever of onResume and
		// surfaceCreated comes second starts it.
		if (_haveSurf && !_rendering)
		{
			startRenderer();
		}
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Audio pause
		unPauseAllAudio();
		// Ads
		ShowAd(View.VISIBLE);
		
	}

	public void onPause()
	{
		super.onPause();
		
		_resumed = false;

		// Audio is paused and the render thread fully stopped before the sensor is detached;
		// stopRenderer blocks until the thread has exited.
		pauseAllAudio();

		stopRenderer();
		
		mSensorManager.unregisterListener(this);

	}

	private boolean mIsInit = false;
	private boolean _haveSurf = false;
	private boolean _resumed = false;
	/**
	 * Released by run once the thread is running; startRenderer waits on it.
	 */
	private Semaphore _waitForStart = new Semaphore(0);
	/**
	 * Released in run's finally block, so a stopRenderer waiting on it is freed even when the loop
	 * ends in an error.
	 */
	private Semaphore _waitForEnd = new Semaphore(0);
	private EGL10 _egl = (EGL10) EGLContext.getEGL();

	public void surfaceCreated(SurfaceHolder sh)
	{
		_haveSurf = true;
		if (_resumed && !_rendering)
		{
			startRenderer();
		}
	}

	public void surfaceDestroyed(SurfaceHolder sh)
	{
		// The surface goes away after this returns, so stopRenderer blocks here until the render
		// thread has destroyed its EGL surface.
		_haveSurf = false;
		stopRenderer();
	}

	public void surfaceChanged(SurfaceHolder sh, int f, int w, int h)
	{
		
		// Places the banner from the stored view size: for 800 by 480, left padding is 120 and top
		// padding is 456 minus 50, 406.
		int x = (int) (0.15*_width);
		int y = (int) (0.95*_height) - 50;
		mAdView.setPadding(x, y, 0, 0);		
	}

	/**
	 * Records the current view size, then starts the render thread and blocks until run signals it
	 * is running.
	 */
	private void startRenderer()
	{
		_width = _view.getWidth();
		_height = _view.getHeight();
		_rendering = true;
		(new Thread(this, "render thread")).start();
		_waitForStart.acquireUninterruptibly();
	}

	/**
	 * A second call, from onPause or surfaceDestroyed, finds _rendering false and returns at once
	 * instead of waiting on a semaphore no thread will release.
	 */
	private void stopRenderer()
	{
		if (_rendering)
		{
			_rendering = false;
			_waitForEnd.acquireUninterruptibly();
		}
	}

	public void run()
	{
		// Signals startRenderer right away, before any EGL work.
		_waitForStart.release();
		try
		{
			// Each pass builds a window surface and context, runs the inner loop, then tears them
			// down; the inner loop ends only when _rendering is false, so the outer loop ends with
			// it.
			while (_rendering)
			{
				EGLDisplay ed = _egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				EGLSurface es = _egl.eglCreateWindowSurface(ed, _glcfg, _view.getHolder(), null);
				EGLContext ctx = _egl.eglCreateContext(ed, _glcfg, EGL10.EGL_NO_CONTEXT, null);
				_egl.eglMakeCurrent(ed, es, es, ctx);
				GL10 gl = (GL10) ctx.getGL();
				onRenderStartup(gl);
				while (_rendering)
				{
					// nativeUpdate reports whether a frame was drawn; buffers are swapped only
					// then.
					boolean render = EoleJNILib.nativeUpdate();
					if(render)
					{
						_egl.eglSwapBuffers(ed, es);
					}
					
					// These flags are set on the UI thread (onPlayerNameEnter, onDismissScreen)
					// and handled here, so the native calls run on the render thread. Each flag is
					// cleared before it is handled, so a set made meanwhile is handled next pass.
					if(mMustSavePlayerName)
					{					    
						mMustSavePlayerName = false;
					    String player_name = this.getSharedPreferences("player", Context.MODE_PRIVATE).getString("player_name", "Player1");
						EoleJNILib.nativeSetPlayerName(player_name);
					}
					if(!mCallViewAds)
					{
						mCallViewAds = true;
						int durationAds = 5*60;
						EoleJNILib.nativeDesactiveAds(durationAds);
					}
					
				}
				// Native pause runs while the context is still current, before it is unbound and
				// destroyed.
				onRenderPause(gl);
				_egl.eglMakeCurrent(ed, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				_egl.eglDestroyContext(ed, ctx);
				_egl.eglDestroySurface(ed, es);
			}
		}
		catch (Throwable t)
		{
			Log.e("Eole", "Fatal render thread error", t);
		}
		finally
		{
			_waitForEnd.release();
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Forwards raw accelerometer x, y and z to native code; events from other sensor types are
	 * ignored.
	 */
	public void onSensorChanged(SensorEvent event) {
		
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:

			// Read vector
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			EoleJNILib.nativeAcceleroMeter(x, y, z);

			break;
		}
		
	}
	
	/**
	 * The quit dialog, shown on the UI thread since native code calls this from the render thread.
	 */
	public void askForQuit()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(EoleActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.quit)
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						EoleActivity.this.finish();
					}

				}).setNegativeButton(R.string.no, null).show();
			}
		});
	}
	
	/**
	 * Loads an asset into player _id, resetting it first so a player can be reused for a new file;
	 * failures are only logged, and the descriptor is closed either way.
	 */
	public void setupAudioFile(String _filename, int _id)
	{
		try
		{
			AssetFileDescriptor musicFileDescriptor = getAssets().openFd(_filename);

			try
			{
				mAudioPlayer[_id].reset();
				mAudioPlayer[_id].setDataSource(musicFileDescriptor.getFileDescriptor(), musicFileDescriptor.getStartOffset(),
						musicFileDescriptor.getLength());
				mAudioPlayer[_id].prepare();
			}
			catch (IllegalStateException e)
			{
				Log.d("Eole", "IllegalStateException: " + e.getMessage());
			}
			catch (IOException e)
			{
				Log.d("Eole", "IOException: " + e.getMessage());
			}
			catch (IllegalArgumentException e)
			{
				Log.d("Eole", "IllegalArgumentException: " + e.getMessage());
			}
			catch (SecurityException e)
			{
				Log.d("Eole", "SecurityException: " + e.getMessage());
			}
			finally
			{
				musicFileDescriptor.close();
			}
		}
		catch (IOException e)
		{
			Log.d("Eole", "IOException: " + e.getMessage());
		}
	}
	
	/**
	 * If the player is already playing, ids 2 and 3 keep playing untouched while any other id is
	 * rewound to the start; then volume, start and looping are applied and the paused mark
	 * cleared.
	 */
	public void playAudio(int _id, int _volume, boolean _loop)
	{
		if (mAudioPlayer[_id].isPlaying())
		{
			if (_id == 2 || _id == 3)
				return;
			else
				stopAudio(_id);
		}
		setAudioVolume(_id, _volume);
		mAudioPlayer[_id].start();
		mAudioPlayer[_id].setLooping(_loop);
		mAudioIsPaused[_id] = false;

	}
	
	public void stopAudio(int _id)
	{
		// Pause plus seekTo(0) rewinds the sound; the paused mark is cleared even when it was not
		// playing, so unPauseAllAudio will not resume it.
		if (mAudioPlayer[_id].isPlaying())
		{			
			mAudioPlayer[_id].pause();
			mAudioPlayer[_id].seekTo(0);
		}
		
		mAudioIsPaused[_id] = false;
	}
	
	public void pauseAudio(int _id)
	{
		if (mAudioPlayer[_id].isPlaying())
		{
			mAudioPlayer[_id].pause();
			// Only looping sounds are marked, so one-shot effects stay silent after a resume.
			if (mAudioPlayer[_id].isLooping())
				mAudioIsPaused[_id] = true;
		}
	}

	public void pauseAllAudio()
	{
		for (int i = 0; i < 15; i++)
		{
			pauseAudio(i);
		}
	}

	public void unPauseAllAudio()
	{
		for (int i = 0; i < 15; i++)
		{
			// Marked sounds restart at volume 100 and looping, whatever volume they had before.
			if(mAudioIsPaused[i])
				playAudio(i, 100, true);
		}
	}
	
	public void stopAllAudio()
	{
		for (int i = 0; i < 15; i++)
		{
			stopAudio(i);
		}	
	}
	
	public void setAudioVolume(int _id, int _volume)
	{
		// Maps a 0 to 100 volume onto MediaPlayer's 0.0 to 1.0 for both channels; for example 50
		// gives 0.5.
		mAudioPlayer[_id].setVolume(_volume / 100.0f, _volume / 100.0f);
	}
	
	/**
	 * Callable from the render thread; the handler opens the name entry screen on the activity's
	 * thread.
	 */
	public void openTextbox()
	{
		mHandlerTextName.sendEmptyMessage(SHOW_NAME);
	}
	
	/**
	 * The visibility is sent as the message code, which matches SHOW or HIDE only for View.VISIBLE
	 * and View.INVISIBLE; other values are ignored by the handler.
	 */
	public void ShowAd(int _visibility)
	{
		handler.sendEmptyMessage(_visibility);
	}
	
	/**
	 * Packs the text into a Bundle and the length into arg1 so the handler can show the toast on
	 * the activity's thread.
	 */
	public void showToastMsg(String _msg, int _length)
	{
		Message msg = new Message();
		Bundle data = new  Bundle();
		data.putString("message", _msg);
		msg.setData(data);
		msg.arg1 = _length;
		msg.what = TOAST_MSG;
		handler.sendMessage(msg);
	}

	/**
	 * Only raises the flag; the render loop reads the name from the player preferences under
	 * player_name, defaulting to Player1, and passes it to native code.
	 */
	public void onPlayerNameEnter(String _value) 
	{
		mMustSavePlayerName = true;
	}

	/**
	 * Clearing mCallViewAds lets the render thread make the native call that disables ads.
	 */
	public void onDismissScreen(Ad ad) 
	{
		Toast.makeText(getApplicationContext(), "Thank you ! Ads desactivate for 5 minutes", Toast.LENGTH_SHORT).show();
		mCallViewAds = false;
	}

	public void onFailedToReceiveAd(Ad ad,
			AdRequest.ErrorCode error) 
	{
		// Calls native code directly with 10, against the 300 the render loop uses after a
		// dismissal.
		int durationAds = 10;
		EoleJNILib.nativeDesactiveAds(durationAds);
	}

	public void onLeaveApplication(Ad ad) {
		
	}

	public void onPresentScreen(Ad ad) {
		
	}

	public void onReceiveAd(Ad ad) {
		
	}
	
	/**
	 * Equal to View.INVISIBLE (4) and View.VISIBLE (0), so ShowAd can pass a visibility straight
	 * through as the message code.
	 */
	private static final int HIDE = 4;
	private static final int SHOW = 0;
	
	
	private static final int HIDE_NAME = 0;
	private static final int SHOW_NAME = 1;
}
