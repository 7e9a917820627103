/*
 * Checks for a newer app version and prompts the user. A VersionCheckTask reports the latest
 * version through onVersion, which posts message 2 to the handler after 5.5 seconds. The handler
 * stores the version and, when no update view is visible, calls checkForUpdate, which shows either
 * a dialog or a toast depending on preferences. Other message codes hide the view, show and
 * acknowledge the update notice (retrying every 2.5 seconds while the activity is finishing), or
 * load CksNativeLibrary. Because host is static, the static dialog and store-page helpers act on
 * the host of the most recently constructed checker.
 */
package com.ci.connectdialer.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;

public class UpdateChecker implements ConnectivityChecker.VersionCheckTask.VersionListener {

	public interface UpdateHost {

		boolean isActivityFinishing();

		void onUpdateAcknowledged();

		void exitApp();
	}

	public interface UpdateView {

		void hideView();

		boolean isVisible();

		void showUpdateNotice();
	}

	/**
	 * A Handler created without a Looper binds to the constructing thread's looper, so the checker
	 * must be built on a thread that has one, normally the UI thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int key = msg.what;
			String data = "";

			// Only onVersion posts an obj here, and it is always a String.
			if (msg.obj != null)
				data = (String) msg.obj;

			switch (key) {
			case 0: {
				view.hideView();
				break;
			}

			case 1: {
				if (host.isActivityFinishing()) {
					// Returning here skips the removeMessages at the end, which would otherwise
					// cancel the message 1 that scheduleRecheck just posted.
					scheduleRecheck(key);
					return;
				}

				view.showUpdateNotice();
			}

			// falls through: showing the notice also acknowledges it
			case 5: {
				host.onUpdateAcknowledged();

				// Until a version has arrived, acknowledging the notice does nothing more.
				if (latestVersion == null)
					break;

				checkForUpdate(context, latestVersion);
				break;
			}

			case 2: {
				latestVersion = data;

				// While the update notice is visible, the check is deferred; the stored version is
				// used later by case 1 or case 5.
				if (view == null || view.isVisible() == false)
					checkForUpdate(context, latestVersion);

				break;
			}

			case 3: {
				// The result is ignored; the call only creates and loads the singleton if it does
				// not yet exist.
				CksNativeLibrary.getInstance();

				break;
			}
			}

			// Also removes any other pending messages with the same code, so version reports that
			// arrive close together collapse into one.
			super.removeMessages(key);
		}
	};

	/**
	 * Static, and overwritten by each constructor.
	 */
	private static UpdateHost host;
	private UpdateView view;

	private ConnectivityChecker.VersionCheckTask checker;

	private Context context;

	private String latestVersion = null;

	public UpdateChecker(Context ctx, UpdateHost upHost) {
		super();
		context = ctx;
		host = upHost;
		checker = new ConnectivityChecker.VersionCheckTask(context, this);
	}

	private void scheduleRecheck(int key) {
		handler.removeMessages(key);
		Message msg = Message.obtain();
		// Always reposts code 1, whichever key was cleared.
		msg.what = 1;
		handler.sendMessageDelayed(msg, 2500L);
	}

	public static void openUpdatePage(Context ctx) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + ctx.getPackageName())));
		} catch (Exception e) {
			Log.e("", e.toString());
		}

		// exitApp runs even if the store page could not be opened.
		host.exitApp();
	}

	public static void showUpdateDialog(final Context ctx, String version,
			boolean exitApp) {
		// The offered version is saved before the dialog is shown.
		PreferenceUtils.putStringPref(ctx, "lastdialerversionupdate", version);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle("Update Available")

				.setMessage(
						"Latest version of Connect Dialer Speed is: " + version)

				.setPositiveButton("Download",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								openUpdatePage(ctx);
							}
						});

		// When exitApp is set, the dialog cannot be dismissed and its second button exits the app;
		// otherwise Cancel simply closes it.
		if (exitApp) {

			builder.setCancelable(false);
			builder.setNegativeButton("Exit",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							host.exitApp();
						}
					});
		} else if (!exitApp) {

			builder.setCancelable(true);
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		}

		builder.create().show();
	}

	public static boolean checkForUpdate(Context ctx, String version) {

		// ctx must be an Activity. A finishing activity returns false without prompting.
		if (((Activity) ctx).isFinishing())
			return false;

		if (DialerPreferences.isVersionNewer(ctx, version)) {

			// Read through CksTabService's context rather than ctx, so it depends on the service
			// having run.
			boolean forceUpdate = PreferenceUtils.getBooleanPref(
					CksTabService.getAppContext(),
					DialerPreferences.forceUpdate, false);

			if (forceUpdate
					|| DialerPreferences.isVersionUpdateNeeded(ctx, version))

				showUpdateDialog(ctx, version, forceUpdate);

			else {

				Toast.makeText(ctx, "Update Available!", Toast.LENGTH_SHORT)
						.show();
			}

			// Returns true whenever the version is newer, whether a dialog or a toast was shown.
			return true;
		} else
			return false;
	}

	public static void openDialerMarketPage(Context ctx) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.connect.dialer")));

		} catch (Exception e) {
			Log.e("", e.toString());
		}
	}

	@Override
	public void onVersion(String version) {

		if (version == null)
			return;

		Message msg = Message.obtain();
		msg.what = 2;
		msg.obj = version;
		// Delayed by 5.5 seconds; handleMessage treats code 2 as a new version.
		handler.sendMessageDelayed(msg, 5500);
	}
}
