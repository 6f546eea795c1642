/*
 * The constructor ignores its activity and stores nothing. listener stays null until a caller
 * assigns it.
 */
package com.bravofen.beatstation;

import android.app.Activity;

/**
 * Watches an activity on behalf of a listener, which callers set after construction.
 */
public class ActivityWatcher
{
	public Listener listener;

	public ActivityWatcher(Activity activity)
	{
	}

	public interface Listener
	{
	}
}
