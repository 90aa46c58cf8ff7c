/*
 * Follows the app's launch path under Robolectric: the package's launch intent must name
 * MainActivity, and building the activity from that intent must load the bundled index page into
 * the Cordova web view and register the CustomPluginActivity plugin under that name.
 */
package com.ws.WondersoftRetailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android's launcher does: the manifest's launcher entry, then the launch page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherStartsMainActivityWithLaunchPageAndPlugin() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch)
				.setup().get();
		// Runs any work queued on the main looper during setup, so the page load has happened
		// before the URL is read.
		shadowOf(activity.getMainLooper()).idle();

		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		assertEquals("file:///android_asset/www/index.html",
				shadowOf((WebView) appView.getView()).getLastLoadedUrl());
		assertTrue(appView.getPluginManager()
				.getPlugin("CustomPluginActivity") instanceof CustomPluginActivity);
	}
}
