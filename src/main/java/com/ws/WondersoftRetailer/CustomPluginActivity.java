/*
 * Bridges JavaScript calls from a Cordova web view to native Android work: toasts, the contact
 * list, app exit, version and device queries, GCM registration and file downloads. Each call
 * arrives in execute, which matches the action name and answers through the CallbackContext; an
 * unmatched name returns false. saveFilesToPhone starts a download and returns the target path at
 * once. The caller then waits for the download in checkDownloadComplete, which polls the shared
 * static isDownloadComplete flag that other code sets.
 */
package com.ws.WondersoftRetailer;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ws.notifications.Config;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPluginActivity extends CordovaPlugin {

	/**
	 * Holds the last toast shown, so a new message can cancel it and replace it on screen instead
	 * of waiting behind it.
	 */
	private Toast mToast = null;

	MainActivity customMain = new MainActivity();

	/**
	 * Volatile so that a write from another thread is seen by the polling loop in
	 * checkDownloadComplete.
	 */
	public static volatile boolean isDownloadComplete = false;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (action.equals("showToastMsg")) {

			try {

				if (mToast != null)
					mToast.cancel();
				mToast = Toast.makeText(cordova.getActivity()
						.getApplicationContext(), args.get(0).toString(),
						Toast.LENGTH_LONG);
				mToast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		} else if (action.equals("openContacts")) {

			try {
				MainActivity.openContactList(cordova.getActivity());

			} catch (Exception e) {
				e.printStackTrace();

			}
			return true;
		} else if (action.equals("exitApp")) {

			System.exit(0);
			return true;
		} else if (action.equals("fetchVersionName")) {

			try {
				callbackContext.success(MainActivity.fetchVersionName());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		} else if (action.equals("fetchIMEI")) {

			try {
				callbackContext.success(MainActivity.fetchIMEI());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		} else if (action.equals("registerGCM")) {
			String msg = "";
			JSONObject successObj = new JSONObject();
			try {
				Context context = cordova.getActivity().getApplicationContext();
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(context);
				// This is a blocking network call. On IOException successObj stays empty and the
				// callback still reports success, with {}.
				String regid = gcm.register(Config.GOOGLE_PROJECT_ID);
				Log.d("registerInBackground", "" + regid);
				msg = "Device registered, registration ID=" + regid;
				String android_id = Settings.Secure.getString(context
						.getContentResolver(), Settings.Secure.ANDROID_ID);
				successObj.put("regId", regid);
				successObj.put("deviceId", android_id);

			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
				Log.d("registerInBackground", "Error: " + msg);
			}
			Log.d("registerInBackground", "AsyncTask completed: " + msg);
			callbackContext.success(successObj);

			return true;

		} else if (action.equalsIgnoreCase("saveFilesToPhone")) {
			// Five arguments are expected: URL, company id, a third value that is read by index
			// but not kept, folder name and file name. With fewer, args.get throws a JSONException
			// out of execute.
			String downloadUrl = args.get(0).toString();
			String companyId = args.get(1).toString();
			args.get(2).toString();
			String folderName = args.get(3).toString();
			String fileName = args.get(4).toString();

			File baseDir = Environment.getExternalStorageDirectory();
			File folder = new File(baseDir
					+ "/" + folderName + "/" + companyId);
			// Rejects paths that climb out of storage. For example, a folderName of "../x"
			// resolves above baseDir, and a fileName of "../../y" resolves outside folder.
			if (!isInside(baseDir, folder)
					|| !isInside(folder, new File(folder, fileName))) {
				callbackContext.error("Invalid file path");
				return true;
			}
			if (!folder.exists())
				folder.mkdirs();

			Toast.makeText(cordova.getActivity().getApplicationContext(), "File is being downloaded. Please wait.", Toast.LENGTH_LONG).show();

			DownloadManager mgr = (DownloadManager) cordova.getActivity()
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri downloadUri = Uri.parse(downloadUrl);
			DownloadManager.Request req = new DownloadManager.Request(downloadUri);
			req.setAllowedNetworkTypes(
					DownloadManager.Request.NETWORK_WIFI
							| DownloadManager.Request.NETWORK_MOBILE)
					.setNotificationVisibility(
							DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
					.setAllowedOverRoaming(false).setTitle(fileName)
					.setDescription("Downloading file")
					.setDestinationInExternalPublicDir("/" + folderName + "/"
							+ companyId, fileName);

			mgr.enqueue(req);

			// This path is returned as soon as the request is queued, so the file may not exist
			// yet when the caller receives it.
			String pdfpath = "file:///" + folder.getPath() + "/" + fileName;
			callbackContext.success(pdfpath);

			return true;
		}
		else if(action.equalsIgnoreCase("checkDownloadComplete")){
			// The flag is cleared first, so only a completion flagged after this call ends the
			// wait.
			isDownloadComplete = false;
			
			// waits until the download-complete receiver flags the download as complete
			while(!isDownloadComplete){
				SystemClock.sleep(100);
			}
			callbackContext.success("done");
			
			
			return true;
		}

		// Returning false tells Cordova the action is unknown, and Cordova reports that to
		// JavaScript as an error.
		return false;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
	 * stops a sibling such as /sdcard2 from matching base /sdcard. A path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
