/*
 * Reacts to system and custom broadcasts in one onReceive dispatch keyed on the intent action. For
 * a finished download it looks the id up in the DOWNLIST array kept by SdkPrefs, checks the
 * download's status in DownloadManager, and opens the package installer only when both agree.
 * Every other handled action becomes an explicit startService call to the notification service
 * class, carrying a command string in the "action" extra. The only state it reads is DOWNLIST and
 * DownloadManager's own records.
 */
package com.fenvezo.sdk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.fenvezo.sdk.util.AdLog;
import com.fenvezo.sdk.util.AdUtil;
import com.fenvezo.sdk.util.DownloadInfo;
import com.fenvezo.sdk.util.SdkPrefs;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles download completion itself. Unlock, boot, connectivity, phone-state and the custom
 * actions are forwarded as command strings to the notification service.
 */
public class FenvezoReceiver extends BroadcastReceiver {

	public static final String ALARM_RECEIVER_ACTION = "com.fenvezo.notification.alarmreceiver";
	public static final String NOTIFICATION_DELETE_ACTION = "com.fenvezo.notification.deletereceiver";
	public static final String NOTIFICATION_SERVICE_ACTION = "com.fenvezo.poly.notificationservice";
	public static final String NOTIFICATION_CREATE_ACTION = "com.fenvezo.notification.CREATE";
	public static final String NOTIFICATION_REFRESH_CONFIG = "com.fenvezo.notificationservice.refreshconfig";
	/**
	 * The CMD_ values travel in the "action" extra of the service intent. The service is matched
	 * on NOTIFICATION_SERVICE_ACTION plus that extra, not on the broadcast action.
	 */
	public static final String CMD_NOTIFICATION_USER_PRESENT = "AROI_NOTIFICATION_USER_PRESENT";
	public static final String NOTIFICATION_CLASS_NAME = "com.fenvezo.poly.NotificationService";
	public static final String CMD_CREATE_NOTIFICATION = "AROI_NOTIFICATION_CREATE";
	public static final String CMD_REFRESH_OTACONFIG = "CMD_REFRESH_OTACONFIG";
	public static final String CMD_SERVICE_RESTART = "AROI_NOTIFICATION_SERVICE_RESTART";

	/**
	 * Branches are tested in order, and the first match wins. Actions that match no branch fall
	 * through and do nothing.
	 */
	public void onReceive(final Context context, Intent intent) {
		AdLog.debug("FenvezoReceiver:" + intent.getAction());
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			// -1 when the broadcast carries no download id.
			long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			boolean autoInstall = false;
			// Only downloads recorded in DOWNLIST are installed automatically. Entries that fail
			// to parse are skipped.
			JSONArray downlist = SdkPrefs.getJsonArray(context, "DOWNLIST");
			// The loop stops at the first entry whose id equals downId, so duplicate entries for
			// one download have no further effect.
			for (int i = 0; downlist.length() > 0 && i < downlist.length(); i++) {
				DownloadInfo downloadInfo = null;
				try {
					downloadInfo = new DownloadInfo(downlist.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (downloadInfo != null && downloadInfo.getDownloadId() == downId) {
					autoInstall = true;
					break;
				}
			}

			// The query is filtered to the single download id, so only the first row is read.
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downId);
			
			Cursor cursor = downloadManager.query(query);
			// The status can cancel a match: only STATUS_SUCCESSFUL keeps autoInstall. Paused and
			// failed downloads are also removed from DownloadManager.
			if (cursor != null && cursor.moveToFirst()) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

				switch (status) {
				case DownloadManager.STATUS_PENDING:
					AdLog.debug("receive download STATUS_PENDING");
					autoInstall = false;
					break;
				case DownloadManager.STATUS_PAUSED:
					AdLog.debug("receive download STATUS_PAUSED");
					autoInstall = false;
					downloadManager.remove(downId);
					break;
				case DownloadManager.STATUS_RUNNING:
					AdLog.debug("receive download STATUS_RUNNING");
					autoInstall = false;
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					AdLog.debug("receive download STATUS_SUCCESSFUL" + "  download id==  " + downId);
					break;
				case DownloadManager.STATUS_FAILED:
					AdLog.debug("receive download STATUS_FAILED");
					autoInstall = false;
					// 删除下载失败的任务
					downloadManager.remove(downId);

					break;
				}
			}
			// With a null cursor or no row, the status switch is skipped and autoInstall keeps
			// whatever the DOWNLIST lookup decided. The cursor is closed on every path before any
			// install is tried.
			if (cursor != null) {
				cursor.close();
			}
			// Any exception while building or starting the install intent is printed, and the
			// install is skipped.
			try {
				if (autoInstall) {

					Intent install = null;

					Uri downloadFileUri = null;

					// The file for this download id is resolved by AdUtil and wrapped as a file
					// Uri for the installer.
					downloadFileUri = Uri.fromFile(AdUtil.getDownloadedFile(context, downId));

					install = new Intent(Intent.ACTION_VIEW);
					install.addCategory("android.intent.category.DEFAULT");
					// FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
					// Activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// This MIME type routes the VIEW intent to the system package installer. The
					// user still confirms the install there.
					install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
					context.startActivity(install);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			// Each forwarding branch builds the same explicit service intent and changes only the
			// command. USER_PRESENT maps to CMD_NOTIFICATION_USER_PRESENT, CREATE to
			// CMD_CREATE_NOTIFICATION and REFRESH_CONFIG to CMD_REFRESH_OTACONFIG.
			Intent myintent = new Intent();
			myintent.setClassName(context, NOTIFICATION_CLASS_NAME);
			myintent.setAction(NOTIFICATION_SERVICE_ACTION);
			myintent.putExtra("action", CMD_NOTIFICATION_USER_PRESENT);
			context.startService(myintent);
		} else if (NOTIFICATION_CREATE_ACTION.equals(intent.getAction())) {
			Intent myintent = new Intent();
			myintent.setClassName(context, NOTIFICATION_CLASS_NAME);
			myintent.setAction(NOTIFICATION_SERVICE_ACTION);
			myintent.putExtra("action", CMD_CREATE_NOTIFICATION);
			context.startService(myintent);
		} else if (NOTIFICATION_REFRESH_CONFIG.equals(intent.getAction())) {
			Intent myintent = new Intent();
			myintent.setClassName(context, NOTIFICATION_CLASS_NAME);
			myintent.setAction(NOTIFICATION_SERVICE_ACTION);
			myintent.putExtra("action", CMD_REFRESH_OTACONFIG);
			context.startService(myintent);
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			// Connectivity, phone-state and boot broadcasts all send the same restart command, so
			// any of these events is enough to start the service again.
			restartNotificationService(context);
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			restartNotificationService(context);
		}
	}

	/**
	 * The service is addressed by class name inside this app's own package.
	 */
	private static void restartNotificationService(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, NOTIFICATION_CLASS_NAME);
		intent.setAction(NOTIFICATION_SERVICE_ACTION);
		intent.putExtra("action", CMD_SERVICE_RESTART);
		context.startService(intent);
	}
}
