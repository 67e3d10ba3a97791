/*
 * Starts ACRA crash reporting for the whole process. The annotation sets where reports are sent
 * and the basic-auth credentials used.
 */
package com.obrivio.socialproximity;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * SILENT mode sends reports with no user interaction, so the dialog and notification resources are
 * not used in this mode.
 */
@ReportsCrashes(formKey = "", formUri = "http://crash-reports.example/acrareport", formUriBasicAuthLogin = "REPLACE_WITH_LOGIN", formUriBasicAuthPassword = "REPLACE_WITH_PASSWORD", mode = ReportingInteractionMode.SILENT, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info,
resDialogTitle = R.string.crash_dialog_title,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
resDialogOkToast = R.string.crash_dialog_ok_toast,
resNotifText = R.string.crash_notif_text, resNotifTitle = R.string.crash_notif_title, resNotifIcon = android.R.drawable.stat_notify_error,
resNotifTickerText = R.string.crash_notif_ticker_text
)
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in Application.onCreate, so reporting is active before any activity or service
		// runs.
		ACRA.init(this);
	}
}
