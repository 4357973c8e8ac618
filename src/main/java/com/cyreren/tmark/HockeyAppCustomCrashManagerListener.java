package com.cyreren.tmark;

import net.hockeyapp.android.CrashManagerListener;

/**
 * Crash reporting settings for release builds; HockeySDK's defaults apply.
 */
public class HockeyAppCustomCrashManagerListener extends CrashManagerListener {
}
