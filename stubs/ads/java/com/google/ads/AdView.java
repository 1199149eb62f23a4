// Stand-in for the ad SDK: a banner view that shows nothing. There is no ad network here, so
// each load fails with a network error.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad
{
	private AdListener mListener;

	public AdView(Activity activity, AdSize size, String adUnitId)
	{
		super(activity);
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		if (mListener != null)
			mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NETWORK_ERROR);
	}
}
