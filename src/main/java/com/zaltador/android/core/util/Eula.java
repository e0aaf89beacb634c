/*
 * Shows a dialog that cannot be cancelled until the user accepts the licence. Acceptance is stored
 * as a boolean in the private "eula" preferences, and later calls return at once. Refusing
 * finishes the calling activity and stores nothing, so the dialog appears again on the next call.
 */
package com.zaltador.android.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the end-user licence until the user accepts it; refusing finishes the activity.
 */
public final class Eula {

	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public static void showEula(final Activity activity, int titleId, int textId, int acceptId, int refuseId) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
		// The default is false, so the dialog shows whenever the flag was never written.
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(textId)
				.setCancelable(false)
				.setPositiveButton(acceptId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes the flag synchronously before the dialog closes.
						preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					}
				})
				.setNegativeButton(refuseId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}
}
