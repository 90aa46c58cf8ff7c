package com.ws.WondersoftRetailer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives DownloadManager's download-complete broadcast and ends the wait of
 * checkDownloadComplete in both plugin classes.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both flags are set because the broadcast does not say which plugin class is waiting.
		CustomPluginActivity.isDownloadComplete = true;
		com.ws.wscapp.CustomPluginActivity.isDownloadComplete = true;
	}
}
