/*
 * Receives named actions from Cordova JavaScript in execute and runs the matching native task: a
 * toast, the contact list, app exit, version or device queries, GCM registration, or a file
 * download. Results go back through the CallbackContext, and an unknown action name returns false.
 * A download is queued by saveFilesToPhone, which returns the destination path immediately.
 * Completion is then awaited by checkDownloadComplete, which polls the static isDownloadComplete
 * flag until other code sets it.
 */
package com.ws.wscapp;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ws.WondersoftRetailer.MainActivity;
import com.ws.notifications.Config;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPluginActivity extends CordovaPlugin {

	MainActivity customMain = new MainActivity();

	/**
	 * Volatile so that the polling loop in checkDownloadComplete sees a write made on another
	 * thread.
	 */
	public static volatile boolean isDownloadComplete = false;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (action.equals("showToastMsg")) {

			try {
				// Each message is shown as a new long toast. Toasts still on screen are not
				// cancelled, so rapid calls show one after another.
				Toast.makeText(cordova.getActivity().getApplicationContext(),
						args.get(0).toString(), Toast.LENGTH_LONG).show();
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
				// This call blocks on the network. If it throws IOException, successObj stays
				// empty and success is still reported, with {}.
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
			// but not kept, folder name and file name. Fewer makes args.get throw a JSONException
			// out of execute.
			String downloadUrl = args.get(0).toString();
			String companyId = args.get(1).toString();
			args.get(2).toString();
			String folderName = args.get(3).toString();
			String fileName = args.get(4).toString();

			File baseDir = Environment.getExternalStorageDirectory();
			File folder = new File(baseDir
					+ "/" + folderName + "/" + companyId);
			// Refuses locations that escape storage. For example, a folderName of "../x" resolves
			// above baseDir, and a fileName of "../../y" resolves outside folder.
			if (!isInside(baseDir, folder)
					|| !isInside(folder, new File(folder, fileName))) {
				callbackContext.error("Invalid file path");
				return true;
			}
			if (!folder.exists())
				folder.mkdirs();

			Toast.makeText(cordova.getActivity().getApplicationContext(),
					"File is being downloaded. Please wait.",Toast.LENGTH_LONG).show();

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

			// This path is sent back as soon as the download is queued, so the file may not be
			// there yet.
			String pdfpath = "file:///" + folder.getPath() + "/" + fileName;
			callbackContext.success(pdfpath);

			return true;
		}
		else if(action.equalsIgnoreCase("checkDownloadComplete")){
			// The flag is reset on entry, so only a completion flagged after this call ends the
			// loop.
			isDownloadComplete = false;
			
			// waits until the download-complete receiver flags the download as complete
			while(!isDownloadComplete){
				SystemClock.sleep(100);
			}
			callbackContext.success("done");
			
			
			return true;
		}

		// A false result makes Cordova report the action to JavaScript as not found.
		return false;
	}

	/**
	 * Resolves both paths canonically, removing ".." and following symbolic links. The trailing
	 * separator keeps /sdcard2 from counting as inside /sdcard. An IOException while resolving is
	 * treated as outside.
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
