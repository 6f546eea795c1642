/*
 * Component callback that, on each configuration change with a positive font scale, copies the
 * application's current scaledDensity into DisplayScaler.fontScale for later use by applyDensity.
 */
package app.core;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class FontScaleListener implements ComponentCallbacks
{
	public final Application application;
	
	public void onLowMemory() { }

	public void onConfigurationChanged(Configuration newConfig)
	{
        if (newConfig != null)
		{
			float fontScale = newConfig.fontScale;
			if (fontScale > 0) 
			{
				DisplayMetrics metrics = application.getResources().getDisplayMetrics();
				// The stored value is the metrics' scaledDensity; newConfig.fontScale is only
				// checked for being positive.
				DisplayScaler.fontScale = metrics.scaledDensity;
			}
		}
	}

	public FontScaleListener(Application app)
	{
		application = app;
	}
}
