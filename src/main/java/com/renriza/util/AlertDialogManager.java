package com.renriza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows simple alert dialogs with a title, a message and one or two buttons. A null listener makes
 * a button that only dismisses the dialog.
 */
public class AlertDialogManager {

	public static AlertDialog alert(Context context, String title, String message,
									int buttonTextResId, DialogInterface.OnClickListener buttonListener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonTextResId, buttonListener)
				.create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog alert(Context context, String title, String message,
									int negativeTextResId, DialogInterface.OnClickListener negativeListener,
									int positiveTextResId, DialogInterface.OnClickListener positiveListener) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(negativeTextResId, negativeListener)
				.setPositiveButton(positiveTextResId, positiveListener)
				.create();
		dialog.show();
		return dialog;
	}
}
