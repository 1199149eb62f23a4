package com.drasavex.EoleFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The player name dialog: a text field and OK. OK saves a non-empty name in the "player"
 * preferences, where the render thread reads it, and tells the activity.
 */
class EoleTextActivity
{
	public interface OnPlayerNameEnter
	{
		void onPlayerNameEnter(String _value);
	}

	static void show(final Activity activity)
	{
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle(R.string.player_name).setView(input)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String name = input.getText().toString();
				if (name.length() > 0)
				{
					activity.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putString("player_name", name).commit();
					((OnPlayerNameEnter) activity).onPlayerNameEnter(name);
				}
			}
		}).show();
	}
}
