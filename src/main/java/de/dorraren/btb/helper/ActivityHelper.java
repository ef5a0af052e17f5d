/*
 * Static helpers that read string arguments from a Bundle or an Intent, returning an empty string
 * instead of null, and fix an activity's orientation according to its screen size class.
 */
package de.dorraren.btb.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

public class ActivityHelper
{
	public static String getStringArguments(Bundle args, String argName)
	{
		// A null bundle or a missing key both give "", so callers need no null check for those
		// cases.
		return ((args != null && args.containsKey(argName)) ? args.getString(argName) : "");
	}

	public static String getStringArguments(Intent intent, String argName)
	{
		// A null intent and a missing extra both end as "".
		String s = (intent != null ? intent.getStringExtra(argName) : null);
		return (s != null) ? s : "";
	}

	public static void setScreenOrientation(Activity activity)
	{
		// Only large and xlarge screens get landscape; small, normal and undefined sizes fall
		// through to portrait.
		if (((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
