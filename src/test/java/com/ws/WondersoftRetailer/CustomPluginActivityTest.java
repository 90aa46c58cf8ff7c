/*
 * Drives each action of the plugins of a Robolectric-built MainActivity by calling execute
 * directly, with a JSON argument string and a Callback that records the first PluginResult sent.
 * startApp builds a fresh activity before every test and reads its web view from the appView
 * field, so each test works with the plugin manager that this activity set up. Tests that need the
 * com.ws.wscapp plugin register it under the name WscPlugin first. The checks cover toasts,
 * started intents, process exit, device values, GCM registration, download enqueueing with its
 * path check, and the broadcast-driven wait of checkDownloadComplete.
 */
package com.ws.WondersoftRetailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Runs each action in the plugins of the running MainActivity, as a page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomPluginActivityTest.LegacyStorageRequest.class)
public class CustomPluginActivityTest {

	/**
	 * Robolectric's Request refuses every non-standard folder from SDK 29 on, which the framework
	 * allows an app that targets 28; this one resolves the folder under external storage as the
	 * framework does.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * Robolectric injects the framework Request that this shadow belongs to, so the Uri set
		 * below lands on the real object that DownloadManager later reports.
		 */
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType,
				String subPath) {
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			// Uri.withAppendedPath keeps slashes in subPath, so dirType "Invoices" with subPath
			// "42/invoice.pdf" gives a file Uri ending in /Invoices/42/invoice.pdf under external
			// storage.
			return request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(dir), subPath));
		}
	}

	/** Keeps the first result that the plugin sends. */
	private static class Callback extends CallbackContext {
		/**
		 * Volatile because checkDownloadComplete sends from a thread of its own, while the test
		 * thread reads the result after the latch opens.
		 */
		volatile PluginResult result;
		/**
		 * Opened by the first send; later sends count down a latch that is already at zero, which
		 * does nothing.
		 */
		final CountDownLatch sent = new CountDownLatch(1);

		Callback(CordovaWebView webView) {
			// "test" serves as the callback id; sendPluginResult is overridden without calling
			// super, so no result reaches the page.
			super("test", webView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// Only the first result is kept, so a later result sent on the same callback never
			// replaces it.
			if (result == null)
				result = pluginResult;
			sent.countDown();
		}
	}

	private MainActivity activity;
	private CordovaWebView appView;

	@Before
	public void startApp() {
		// setup runs the activity through create, start and resume, so onCreate has set the static
		// context that fetchVersionName and fetchIMEI read.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// appView is read by reflection to reach the plugin manager that this activity created.
		appView = ReflectionHelpers.getField(activity, "appView");
	}

	private Callback call(String action, String args) throws JSONException {
		// This two-argument form targets the plugin registered under the service name
		// CustomPluginActivity.
		return call("CustomPluginActivity", action, args);
	}

	private Callback call(String service, String action, String args) throws JSONException {
		Callback callback = new Callback(appView);
		// execute returns false for an action it does not handle, so any call made through this
		// helper fails the test on an unknown action; a JSONException from bad arguments
		// propagates to the test.
		assertTrue(appView.getPluginManager().getPlugin(service)
				.execute(action, args, callback));
		return callback;
	}

	@Test
	public void showToastMsgReplacesThePreviousToast() throws Exception {
		call("showToastMsg", "[\"first\"]");
		Toast first = ShadowToast.getLatestToast();
		call("showToastMsg", "[\"second\"]");

		assertEquals("second", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// The first toast is kept from before the second call, so its cancelled flag shows that
		// the plugin cancels the previous toast before it shows the next one.
		assertTrue(shadowOf(first).isCancelled());
	}

	@Test
	public void wscappToastsQueueInsteadOfReplacing() throws Exception {
		PluginManager pluginManager = appView.getPluginManager();
		// Registers the second plugin class by class name so that call can reach it as WscPlugin.
		pluginManager.addService("WscPlugin", com.ws.wscapp.CustomPluginActivity.class.getName());
		call("WscPlugin", "showToastMsg", "[\"first\"]");
		Toast first = ShadowToast.getLatestToast();
		call("WscPlugin", "showToastMsg", "[\"second\"]");

		// Both toasts are counted and the first stays uncancelled, unlike the behaviour of the
		// default plugin.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(shadowOf(first).isCancelled());
	}

	@Test
	public void openContactsStartsTheContactList() throws Exception {
		call("openContacts", "[]");

		// Reading the started intent from this activity's shadow confirms that the plugin launched
		// it through the running activity.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, started.getData());
	}

	@Test
	public void exitAppEndsTheProcessWithStatusZero() throws Exception {
		// Starts at -1 so that a recorded 0 can only come from checkExit.
		int[] status = {-1};
		// Allows every permission, so the test can still install and remove this manager, but
		// turns System.exit into a SecurityException after recording the exit code, which keeps
		// the JVM that runs the tests alive.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			call("exitApp", "[]");
			// Reached only if execute returns without trying to exit.
			fail("exitApp returned");
		} catch (SecurityException expected) {
			assertEquals(0, status[0]);
		} finally {
			// Removed in finally so that later tests in the same JVM run without this manager.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void fetchVersionNameAnswersTheManifestsVersionName() throws Exception {
		assertEquals("1.0.0", call("fetchVersionName", "[]").result.getStrMessage());
	}

	@Test
	public void fetchIMEIAnswersTheDeviceId() throws Exception {
		// Gives the shadow TelephonyManager a known device id to report.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");

		assertEquals("356938035643809", call("fetchIMEI", "[]").result.getStrMessage());
	}

	@Test
	public void registerGCMAnswersRegistrationAndDeviceIds() throws Exception {
		// ANDROID_ID is set so that deviceId has a known value; regId is only checked for being
		// non-empty, because the stub's register derives it from a UUID.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
				"a1b2c3d4");

		PluginResult result = call("registerGCM", "[]").result;
		JSONObject answer = new JSONObject(result.getMessage());
		// getStatus returns an int, so it is compared with the ordinal of OK.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertFalse(answer.getString("regId").isEmpty());
		assertEquals("a1b2c3d4", answer.getString("deviceId"));
	}

	@Test
	public void saveFilesToPhoneEnqueuesTheDownloadAndAnswersItsPath() throws Exception {
		String url = "http://127.0.0.1/invoice.pdf";

		// The arguments are, in order: the URL, the subfolder 42, one argument the plugin does not
		// use, the parent folder Invoices and the file name, so the expected folder is Invoices/42
		// under external storage.
		Callback callback = call("saveFilesToPhone",
				"[\"" + url + "\", \"42\", \"unused\", \"Invoices\", \"invoice.pdf\"]");

		File folder = new File(Environment.getExternalStorageDirectory(), "Invoices/42");
		assertTrue(folder.isDirectory());
		assertEquals("file:///" + folder.getPath() + "/invoice.pdf",
				callback.result.getStrMessage());
		assertEquals("File is being downloaded. Please wait.", ShadowToast.getTextOfLatestToast());
		ShadowDownloadManager downloads = shadowOf(
				(DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		// Shadow.extract returns a LegacyStorageRequest because the class-level Config registers
		// it as the Request shadow, so getDestination gives the Uri that it set.
		LegacyStorageRequest request = Shadow.extract(downloads.getRequest(0));
		assertEquals(url, request.getUri().toString());
		assertEquals(Uri.fromFile(new File(folder, "invoice.pdf")), request.getDestination());
	}

	@Test
	public void saveFilesToPhoneRejectsAPathOutsideExternalStorage() throws Exception {
		// "../../escape" as the parent folder would resolve above the external storage directory.
		Callback callback = call("saveFilesToPhone",
				"[\"http://127.0.0.1/a.pdf\", \"42\", \"unused\", \"../../escape\", \"a.pdf\"]");

		assertEquals(PluginResult.Status.ERROR.ordinal(), callback.result.getStatus());
		assertEquals("Invalid file path", callback.result.getStrMessage());
		// No folder and no toast show that the plugin rejects the path before it creates anything
		// or starts a download.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "../../escape").exists());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test(expected = JSONException.class)
	public void saveFilesToPhoneWithFewerThanFiveArgumentsIsAJsonError() throws Exception {
		// Only four arguments are given, so reading the fifth throws a JSONException, and it
		// propagates out of execute and call.
		call("saveFilesToPhone", "[\"http://127.0.0.1/a.pdf\", \"42\", \"unused\", \"Invoices\"]");
	}

	@Test
	public void checkDownloadCompleteAnswersOnlyOnceTheDownloadCompleteBroadcastArrives()
			throws Exception {
		PluginManager pluginManager = appView.getPluginManager();
		pluginManager.addService("WscPlugin", com.ws.wscapp.CustomPluginActivity.class.getName());
		// Both plugin classes run the same check, because DownloadCompleteReceiver sets the
		// completion flag of each.
		for (String service : new String[] {"CustomPluginActivity", "WscPlugin"}) {
			Callback callback = new Callback(appView);
			CordovaPlugin plugin = pluginManager.getPlugin(service);
			// execute blocks until the download completes, so it runs on a separate thread and the
			// test thread stays free to send the broadcast.
			Thread waiting = new Thread(() -> {
				try {
					plugin.execute("checkDownloadComplete", "[]", callback);
				} catch (JSONException e) {
					throw new AssertionError(e);
				}
			});
			waiting.start();
			// No answer within one second, with the thread still alive, shows that the action
			// waits for the broadcast.
			assertFalse(callback.sent.await(1, TimeUnit.SECONDS));
			assertTrue(waiting.isAlive());

			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			// Idling the main looper delivers the broadcast, so DownloadCompleteReceiver.onReceive
			// runs and sets both flags.
			shadowOf(activity.getMainLooper()).idle();
			assertTrue(callback.sent.await(10, TimeUnit.SECONDS));
			// Waits up to ten seconds each for the answer and for the thread to end.
			waiting.join(10000);

			assertFalse(waiting.isAlive());
			assertEquals("done", callback.result.getStrMessage());
		}
	}

	@Test
	public void unknownActionIsNotHandled() throws Exception {
		CordovaPlugin plugin = appView.getPluginManager().getPlugin("CustomPluginActivity");
		// Called directly rather than through call, which would assert true; an unknown action
		// gives false instead of an exception.
		assertFalse(plugin.execute("noSuchAction", "[]", new Callback(appView)));
	}
}
