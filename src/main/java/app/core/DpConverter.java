/*
 * Converts dp to whole pixels with the shared DisplayScaler density, rounding to the nearest
 * pixel.
 */
package app.core;

import android.util.Log;

public class DpConverter
{

	public static int dpToPx(float dp)
	{
		float density = DisplayScaler.displayMetrics.density;

		Log.e("Dip", "density:" + density);
		return (int) (dp * density + 0.5F);
	}

}
