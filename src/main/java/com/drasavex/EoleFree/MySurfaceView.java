/*
 * Sends every touch on the game surface to native code as whole-pixel coordinates with a pressed
 * flag, and consumes each event.
 */
package com.drasavex.EoleFree;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

class MySurfaceView extends SurfaceView
{
	public MySurfaceView(Context context)
	{
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        final int X = (int) event.getX();
        final int Y = (int) event.getY();    

		 // the touch counts as pressed only while going down or moving
		 boolean isValid;
		 if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		 {
			 isValid = true;
		 }
		 else
		 {
			 isValid = false;
		 }
		 EoleJNILib.nativeTouchScreen(X, Y, isValid);

		 // Returning true keeps later move and up events coming.
		 return true;
	}
}
