/*
 * Prepares display scaling at process start and asks PurchaseManager for product details when no
 * pro subscription is active.
 */
package com.bravofen.beatstation;

import android.app.Application;
import android.util.DisplayMetrics;

import app.core.DisplayScaler;
import app.core.FontScaleListener;
import app.core.PurchaseManager;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// screen resize
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		DisplayScaler.displayMetrics = dm;
		// A base density of 0 means none is recorded yet, so the first start captures density and
		// font scale and registers FontScaleListener.
		if(DisplayScaler.baseDensity == 0.0f) {
			DisplayScaler.baseDensity = dm.density;
			DisplayScaler.fontScale = dm.scaledDensity;
			this.registerComponentCallbacks(new FontScaleListener(this));
		}

		DisplayScaler.applyDensity(null, "width");
		if(!PurchaseManager.getInstance(this.getApplicationContext()).isProActive()) {
			PurchaseManager.getInstance(this.getApplicationContext()).querySkuDetails();
		}
	}
}
