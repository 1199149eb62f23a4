package com.drasavex.EoleFree;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's EGL: the fake surface holder has no Surface, so there is no window
 * surface, and each context gets a non-zero id so that its GL object exists.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl
{
	@Implementation
	protected EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes)
	{
		return EGL10.EGL_NO_SURFACE;
	}

	@Implementation
	protected long _eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes)
	{
		return 1;
	}
}
