package com.obrivio.socialproximity.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obrivio.socialproximity.R;
import com.obrivio.socialproximity.services.BackgroundService;

/**
 * 
 * Opens a dialog which asks the user if he/she 
 * wants to quit the application.
 * If he/she clicks on "Yes", he/she will be
 * redirecting to IndexActivity and the
 * service will be stopped.
 * If he/she clicks on "No", he/she will stay
 * on the activity he/she was.
 * 
 */

public class CloseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No content view is set; the activity exists only to host the dialog.
		super.onCreate(savedInstanceState);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// The dialog is not cancelable, so Back cannot dismiss it and leave an empty activity
		// behind. The user must choose yes or no.
		alertDialogBuilder.setMessage(getResources().getString(R.string.alertdialog_text))
		.setTitle(getResources().getString(R.string.alertdialog_title))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.alertdialog_yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// IndexActivity is started first, then the service is stopped and the task is sent
				// to the background, so returning to the app lands on the index screen.
				Intent intent = new Intent(CloseActivity.this, IndexActivity.class);
				startActivity(intent);
				Intent i = new Intent(CloseActivity.this, BackgroundService.class);
				stopService(i);
				moveTaskToBack(true);
			}
		})
		.setNegativeButton(getResources().getString(R.string.alertdialog_no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Finishing returns the user to the activity they came from.
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
}
