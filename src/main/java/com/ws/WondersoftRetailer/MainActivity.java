package com.ws.WondersoftRetailer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity: it loads the launch page that res/xml/config.xml names. The static
 * helpers that the plugins call use the context that the running activity was created with.
 */
public class MainActivity extends CordovaActivity {

	private static Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives this activity. The static helpers below throw a
		// NullPointerException if called before any MainActivity has run onCreate.
		context = getApplicationContext();
		loadUrl(launchUrl);
	}

	public static void openContactList(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				ContactsContract.Contacts.CONTENT_URI));
	}

	public static String fetchVersionName()
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static String fetchIMEI() {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without the READ_PHONE_STATE permission, getDeviceId throws a SecurityException.
		return manager.getDeviceId();
	}
}
