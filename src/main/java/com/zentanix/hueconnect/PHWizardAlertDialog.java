/*
 * Builds alert dialogs for bridge search, authentication and retry choices, plus one progress
 * dialog held by a singleton. Each static alert method sets the platform alert title, a message
 * and button resources, and makes the soft keyboard always visible. The methods that take an
 * Activity create and show the dialog through runOnUiThread, so they may be called off the UI
 * thread. The progress dialog is the only state: showProgressDialog stores it and
 * closeProgressDialog dismisses it, so both calls must go through the same getInstance object.
 */
package com.zentanix.hueconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.fenvaren.huewidget.R;

/**
 * Static methods to display error messages for Hue
 */
public final class PHWizardAlertDialog {

    /**
     * Null until showProgressDialog runs, and again after closeProgressDialog.
     */
    private ProgressDialog pdialog;

    private PHWizardAlertDialog() {

    }

    private static PHWizardAlertDialog dialogs;

    /**
     * Synchronized so two threads making the first call both get the same object and see the same
     * progress dialog.
     */
    public  static synchronized   PHWizardAlertDialog getInstance() {
        if (dialogs == null) {
            dialogs = new PHWizardAlertDialog();
        }
        return dialogs;
    }

    /**
     * Unlike the Activity-based methods, this builds and shows the dialog on the calling thread;
     * resourceId labels the only button, which has a null listener and so just dismisses the
     * dialog.
     */
    public static void showErrorDialog(Context activityContext, String dialogMessage, int resourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(android.R.string.dialog_alert_title).setMessage(dialogMessage).setPositiveButton(resourceId,
                null);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }


		/**
		 * The builder is made inside the runnable here; retry is the positive button and
		 * find-bridge the neutral one, each with its own listener.
		 */
		public static void showOptionsDialog(final Activity activityContext, final DialogInterface.OnClickListener retryListener, final DialogInterface.OnClickListener findBridgeListener) {
			
				activityContext.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
						builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.retry_or_findnew).setPositiveButton(R.string.btn_retry,
								retryListener).setNeutralButton(R.string.btn_find_bridge, findBridgeListener);
						
				AlertDialog dialog = builder.create();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
					}
				});
		}
    public static void showRetryFindBridgeDialog(final Activity activityContext, final DialogInterface.OnClickListener listener) {

       // Only creating and showing is deferred to the UI thread; the builder is set up on the
       // calling thread and must be final for the runnable to capture it.
       final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
       builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.could_not_find_bridge).setPositiveButton(R.string.btn_retry,
               listener);

       activityContext.runOnUiThread(new Runnable() {
           public void run() {
               AlertDialog dialog = builder.create();
               dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
               dialog.show();
           }
       });
    }

    /**
     * Same pattern as the retry dialog, but its single button is labelled for finding a bridge.
     */
    public static void showFirstFindBridgeDialog(final Activity activityContext, final DialogInterface.OnClickListener listener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.first_find_bridge).setPositiveButton(R.string.btn_find_bridge,
                listener);

        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
        });
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field lets a later
     * showProgressDialog start fresh.
     */
    public void closeProgressDialog() {
        if (pdialog != null) {
            this.pdialog.dismiss();
            this.pdialog = null;
        }
    }

    public void showProgressDialog(int resID, Context ctx) {

        String dialogMessage = ctx.getString(resID);

        // ProgressDialog.show is asked for an indeterminate, cancelable dialog, but the next line
        // turns cancelable off, so back can't dismiss it and only closeProgressDialog closes it.
        this.pdialog = ProgressDialog.show(ctx, null, dialogMessage, true, true);
        this.pdialog.setCancelable(false);
    }

    /**
     * Same pattern as the retry dialog, with the authentication-failed message and a retry button.
     */
    public static void showAuthenticationErrorDialog(final Activity activityContext, final DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.authentication_failed).setPositiveButton(R.string.btn_retry,
                listener);
        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
        });
    }
}
