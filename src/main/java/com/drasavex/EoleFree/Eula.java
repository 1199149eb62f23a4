package com.drasavex.EoleFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The licence agreement, shown over the activity until the user accepts it. Accept is remembered
 * in the preferences; Refuse finishes the activity. The dialog can't be cancelled.
 */
class Eula
{
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	static void show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences("eula", Context.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
			return;

		new AlertDialog.Builder(activity).setTitle(R.string.eula_title).setMessage(R.string.eula_text)
		.setCancelable(false)
		.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
			}
		})
		.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		}).show();
	}
}
