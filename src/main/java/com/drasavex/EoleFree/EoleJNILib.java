/*
 * Static bridge between the native library, loaded when the class initialises, and the running
 * activity. setAssetManager must run first: every callback here goes through the stored activity
 * or asset manager, which are null until then. Callbacks cover audio, toasts, ads, the quit
 * dialog, opening a link and file access, where names containing home refer to the app's private
 * files and other names to bundled assets. The native declarations at the end are the calls Java
 * makes into the game.
 */
package com.drasavex.EoleFree;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EoleJNILib
{

	static AssetManager assetManager;
	static EoleActivity mAct;
	/**
	 * Flag kept for native code through setNeedDisplay and getNeedDisplay; setAssetManager resets
	 * it to false.
	 */
	static boolean mNeedDisplay;

	static
	{
		System.loadLibrary("EoleFree");
	}

	public static void testCallback()
	{
	}

	public static void setAssetManager(AssetManager _asset, EoleActivity _act)
	{
		assetManager = _asset;
		mAct = _act;
		mNeedDisplay = false;
	}
	
	public static void showToastMsg(String _msg, int _length)
	{
		mAct.showToastMsg(_msg, _length);
	}

	public static void getPlayerName()
	{
		// appelle la fonction qui ouvre la boite de dialog pour saisir ton nom
		mAct.openTextbox();
	}

	public static void setNeedDisplay(boolean _val)
	{
		mNeedDisplay = _val;
	}

	public static boolean getNeedDisplay()
	{
		return mNeedDisplay;
	}

	// Fonction pour charger les fichiers depuis le dossier Assets ou le Home
	public static byte[] getFile(String _fileName)
	{
		try
		{
			// Any name containing home is read from private storage after dropping its first five
			// characters, so home/save.dat opens save.dat; other names open as assets.
			InputStream is;
			// si le nom du fichier contient home
			if (_fileName.contains("home"))
			{
				// on ouvre le fichier dans l'interieur du jeu car c'est une sauvegarde
				is = mAct.openFileInput(_fileName.substring(5));
			}
			else
			{
				is = assetManager.open(_fileName, AssetManager.ACCESS_UNKNOWN);
			}

			// Read until the end, since available() and a single read may both fall short.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads 8192-byte chunks until read returns -1, so the whole stream ends up in the
			// buffer.
			byte[] chunk = new byte[8192];
			for (int read; (read = is.read(chunk)) != -1;)
				buffer.write(chunk, 0, read);
			is.close();
			return buffer.toByteArray();
		}
		catch (IllegalStateException e)
		{
			Log.d("Eole", "IllegalStateException: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			Log.d("Eole", "IllegalArgumentException: " + e.getMessage());
		}
		catch (SecurityException e)
		{
			Log.d("Eole", "SecurityException: " + e.getMessage());
		}
		catch (IOException e)
		{
			// A missing or unreadable file gives an empty array, while the other caught exceptions
			// fall through to null.
			return new byte[0];
		}
		return null;
	}
	
	// fonction d'écriture dans le home
	public static boolean writeFile(String _filename, byte[] _bt)
	{
		boolean success = false;

		try
		{
			// Always drops the first five characters, whether or not the name contains home, and
			// MODE_PRIVATE replaces any existing file.
			FileOutputStream fos = mAct.openFileOutput(_filename.substring(5), Context.MODE_PRIVATE);
			try
			{
				fos.write(_bt);
			}
			finally
			{
				fos.close();
			}
			// Reached only when both write and close succeed; any IOException leaves false.
			success = true;
		}
		catch (IOException e)
		{
		}

		return success;
	}
	// fonction pour effacer un fichier du home
	public static boolean removeFile(String _filename)
	{
		boolean ret;
		// Names containing home lose their first five characters before deletion; others are
		// deleted under the name as given.
		if (_filename.contains("home"))
		{
			ret = mAct.deleteFile(_filename.substring(5));
		}
		else
		{
			ret = mAct.deleteFile(_filename);
		}
		return !ret;
	}
	
	public static void setupAudioFile(String _filename, int _id)
	{
		mAct.setupAudioFile(_filename, _id);
	}
	
	public static void playAudio(int _id, int _vol, boolean _loop)
	{
		mAct.playAudio(_id, _vol, _loop);
	}

	public static void stopAudio(int _id)
	{
		mAct.stopAudio(_id);
	}

	public static void pauseAllAudio()
	{
		mAct.pauseAllAudio();
	}

	public static void unPauseAllAudio()
	{
		mAct.unPauseAllAudio();
	}
	
	public static void stopAllAudio()
	{
		mAct.stopAllAudio();
	}
	
	public static void setVolumeAudio(int _id, int _vol)
	{
		mAct.setAudioVolume(_id, _vol);
	}
	
	public static void askForQuit()
	{
		mAct.askForQuit();		
	}
	
	/**
	 * Opens the URI in whichever activity handles ACTION_VIEW for it.
	 */
	public static void openWeb(String _webUri)
	{
		Uri uri = Uri.parse(_webUri);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mAct.startActivity(intent);
	}
	
	/**
	 * Maps the flag onto the View constants that the activity's handler reads as SHOW and HIDE.
	 */
	public static void showAd(boolean _vis)
	{
		if(_vis)
			mAct.ShowAd(View.VISIBLE);
		else
			mAct.ShowAd(View.INVISIBLE);
	}


	// nativeXXX sont les fonctions qui permettent d'appeler les un fonction C++
	public static native boolean nativeBackButton();
	public static native boolean nativeRestoreContext(int w, int h);
	public static native void nativeInit(int w, int h, String loc);
	public static native void nativeTouchScreen(int x, int y, boolean isPressed);
	public static native void nativeAcceleroMeter(float X, float Y, float Z);
	public static native void nativeResize(int w, int h);
	public static native boolean nativeUpdate();
	public static native void nativeRender();
	public static native void nativeDone();
	public static native void nativePause();
	public static native void nativeSetLocale(String _lang);
	public static native void nativeSetPlayerName(String _playerName);
	public static native void nativeDesactiveAds(int _duration);	
}
