package com.torvalin.dangdutkoploreligi;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's orientation and width, as the context's resources give them.
 */
final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return the screen width in pixels
	 */
	static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
