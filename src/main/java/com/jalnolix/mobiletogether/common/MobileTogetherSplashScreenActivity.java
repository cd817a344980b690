/*
 * Runs as the app's start screen. It reinitializes settings and the native API, starts two
 * theme-color activities and, for customized apps, may rebuild the design file on a worker thread.
 * It then reads the launching intent (notification extras, shortcut extras or a URL) to decide
 * which solution to start or restore. Launches and finishes that arrive while theme results or
 * setup are outstanding are parked by deferUnlessReady and deferFinish, and flushDeferred replays
 * them once pendingResults is zero and setupPending is false. A URL action can also open a dialog
 * that merges server configuration from the native API into AppSettings, and a nested image view
 * draws the splash picture with an optional starting message.
 */
package com.jalnolix.mobiletogether.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.jalnolix.mobiletogether.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MobileTogetherSplashScreenActivity extends MobileTogetherActivityBase
{
	/**
	 * Milliseconds onCreate waits before calling finishSplash on API levels below 31; on 31 and
	 * above the splash closes at once.
	 */
	private static final int splashDelay = 1000;
	/**
	 * Set once finishSplash actually calls finish(), so later touches, timers or deferred flushes
	 * cannot finish twice or open the overview activity again.
	 */
	private boolean finishStarted = false;
	/**
	 * Set only when back is pressed with no running task, and stops finishSplash from opening the
	 * overview activity afterwards.
	 */
	private boolean backPressed = false;
	/**
	 * When true, finishSplash closes the splash without starting the overview activity.
	 */
	private boolean navigationBlocked = false;
	/**
	 * Number of ACTIVITY_COLOR_THEME results still awaited; launchThemeActivities sets it to 2 and
	 * each result decrements it.
	 */
	int pendingResults = 0;
	/**
	 * True while the customized design file is rebuilt on the background thread started in
	 * onCreate.
	 */
	boolean setupPending = false;
	/**
	 * A finishSplash call that was held back, with its startOverview argument kept in
	 * deferredFinishFlag.
	 */
	boolean deferredFinish = false;
	boolean deferredFinishFlag = false;
	/**
	 * The launch request parked by deferUnlessReady; only the latest one is kept.
	 */
	LaunchRequest deferredLaunch = null;

	/**
	 * Points at the live splash activity; onCreate sets it, and onDestroy clears it only if it
	 * still refers to that same object, so an older instance's destroy leaves a newer one in
	 * place.
	 */
	static MobileTogetherSplashScreenActivity instance;

	static MobileTogetherSplashScreenActivity getInstance() {
		return instance;
	}

	/**
	 * Channel id and name both come from string resources, so every start registers the same
	 * channel again.
	 */
	void createNotificationChannel()
	{
		// Create the NotificationChannel, only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.push_notification_channel_name);
			String channelId = getString(R.string.push_notification_channel_id);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			// Register the channel with the system
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Checks Play Services only when the app receives push notifications or uses the geolocation
	 * map control; otherwise it returns true without a check. A user-resolvable error shows the
	 * library's dialog, whose result comes back as ACTIVITY_GOOGLE_PLAY_SERVICES and restarts the
	 * splash, and cancelling that dialog closes it. Any other error shows a toast and finishes.
	 * The push token request below is still issued when the check fails.
	 */
	boolean checkPlayServices()
	{
		boolean isGoogleServicesOK = true;
		if ((MobileTogetherAppBase.GetInstance()!=null) && (MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications() || MobileTogetherAppBase.GetInstance().GetIsUsesGeolocationMapControl()))
		{
			GoogleApiAvailability googleApiAvailability;
			googleApiAvailability = GoogleApiAvailability.getInstance();
			int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS)
			{
				if (googleApiAvailability.isUserResolvableError(resultCode))
				{
					googleApiAvailability.getErrorDialog(this, resultCode, ACTIVITY_GOOGLE_PLAY_SERVICES,
							new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							MobileTogetherSplashScreenActivity.this.finish();
						}
					}).show();
				}
				else
				{
					Toast.makeText(MobileTogetherSplashScreenActivity.this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
					finish();
				}
				// A false result keeps onCreate from handling the launch intent; the dialog or
				// finish() above decides what happens next.
				isGoogleServicesOK = false;
			}
			// Get and store token for push notifications
			if (MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications())
			{
				// The token arrives asynchronously after this method has returned; a failure is
				// only logged, and a success is handed to the native API.
				FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(new OnCompleteListener<String>() {
							@Override
							public void onComplete(@NonNull Task<String> task) {
								if (!task.isSuccessful()) {
									LogE("Fetching FCM registration token failed");
									return;
								}

								// Get new FCM registration token
								String token = task.getResult();
								MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
								api.SetPushNotificationToken(token);
							}
						});
			}
		}
		return isGoogleServicesOK;
	}

	/**
	 * Decides from the request's intent what to start and returns {runStarted, finish}. With a
	 * null request or intent it returns {false, true}, so the caller just closes the splash.
	 * Sources are checked in this order: notification or shortcut extras, then a data URI, then,
	 * for customized apps only, the configured default solution. finish turns false whenever this
	 * method keeps the splash up, for a running task, a dialog or a message box.
	 */
	boolean[] handleLaunchIntent(LaunchRequest request) {
		boolean runStarted = false;
		boolean finish = true;
		AppSettings appSettings = MobileTogetherActivityBase.getSettings();
		Pair<AppSettings.ServerEntry, AppSettings.DesignFile> solution = null;
		if (request != null && request.intent != null) {
			Intent intent = request.intent;
			Bundle bundle = intent.getExtras();

			String startServer = null;
			String startPath = null;
			String startServerId = null;
			String startTag = null;
			Integer startRemoveId = null;
			HashMap<String, String> startParams = null;

			// Every String and Integer extra is copied into startParams, and Integers are turned
			// into their decimal text; extras of other types are skipped.
			if (bundle != null) {
				startParams = new HashMap<>();
				for (String key : bundle.keySet()) {
					Object value = bundle.get(key);
					if (value instanceof String) {
						if (key.equals("mt_server"))
							startServer = (String) value;
						if (key.equals("mt_server_id"))
							startServerId = (String) value;
						if (key.equals("mt_workflow"))
							startPath = (String) value;
						if (key.equals("mt_tag"))
							startTag = (String) value;

						startParams.put(key, (String) value);
					} else if (value instanceof Integer) {
						if (key.equals("mt_remove_id"))
							startRemoveId = (Integer) value;

						startParams.put(key, String.valueOf((Integer) value));
					}
				}

				// Removes the notification that launched this start; the tag is null when no
				// mt_tag extra was sent.
				if (startRemoveId != null) {
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(startTag, startRemoveId);
				}

				// Parameters are passed on only when both mt_server and mt_workflow were given, so
				// a launch by mt_server_id alone starts without them.
				if (!(startServer != null && startPath != null)) {
					// there were no valid startServer and startPath parameters
					startParams = null;
				}
			}

			String shortcutServerName = null;
			String shortcutPath = null;
			// Notification extras take precedence over the ShortcutServer and ShortcutPath extras.
			if (startServer != null)
				shortcutServerName = startServer;
			else
				shortcutServerName = intent.getStringExtra("ShortcutServer");
			if (startPath != null)
				shortcutPath = startPath;
			else
				shortcutPath = intent.getStringExtra("ShortcutPath");

			AppSettings.ServerEntry currentServer = null;
			String[] inputParametersToStart = null;
			boolean startedFromShortcut = false;
			boolean isRunning = false;
			boolean isTaskStartConditionSet = false;
			// The server is found by id first, then by name with path (which also yields the
			// file), then by name alone. currentServer may stay null; that case is reported
			// further down.
			if ((shortcutServerName != null || startServerId != null)
					&& shortcutPath != null) {
				MobileTogetherActivity
						.SetIsOriginalSolutionStartedFromShortcut(true);
				if (startServerId != null) {
					currentServer = appSettings.findServerById(startServerId);
				}
				if (currentServer == null) {
					if (startServer != null) {
						solution = appSettings.findServerAndFile(startServer, startPath);
						currentServer = solution != null ? solution.first : null;
					} else {
						currentServer = appSettings.findServerByName(shortcutServerName);
					}
				}
				isTaskStartConditionSet = true;
				startedFromShortcut = true;

			} else {
				// Reset so that, when no server name is found, the error message built further
				// down has an empty server in it.
				shortcutServerName = "";
				Uri uri = intent.getData();
				if (uri != null) {
					String urlScheme = MobileTogetherAppBase.GetInstance().GetRunSolutionUrlScheme();
					String urlHost = MobileTogetherAppBase.GetInstance().GetRunSolutionUrlHost();
					String urlString = uri.toString();
					// A single-element result holds an error message. Otherwise the parts are
					// scheme, host and action, and for /run-solution then server, path and input
					// parameters. Example: a result of 7 parts gives 2 input parameters, taken
					// from parts 5 and 6.
					String[] urlParts = GetApi().ParseMobileTogetherUrl(urlString, urlScheme, urlHost);
					if (urlParts.length == 1) // error
					{
						Bundle dialogArgs = new Bundle();
						dialogArgs.putString("title", getString(MobileTogetherAppBase
								.GetInstance().GetResourceId_AppName()));
						dialogArgs.putString("msg", urlParts[0]);
						showDialog(30, dialogArgs);
						// The splash stays open so the dialog can show.
						finish = false;
					} else if (!urlParts[0].equalsIgnoreCase(urlScheme)) {
						// An unknown scheme or host is only logged, and finish stays true, so the
						// splash closes as usual.
						LogW("HandleUrl",
								"Ignoring unknown URL scheme " + urlParts[0]);
					} else if (!urlParts[1].equals(urlHost)) {
						LogE("HandleUrl",
								"Host should be '" + urlHost + "', not " + urlParts[1]);
					} else {
						String urlAction = urlParts[2];
						// Every action on the expected host keeps the splash open, including
						// unknown ones, which show a message box.
						finish = false;
						if (urlAction.equals("/run-solution")) {
							shortcutServerName = urlParts[3];
							shortcutPath = urlParts[4];
							inputParametersToStart = new String[urlParts.length - 5];
							// A customized app replaces the URL's server and path with its own
							// configured ones but still uses the URL's input parameters.
							if (MobileTogetherAppBase.GetInstance()
									.IsAppCustomized())
								shortcutServerName = MobileTogetherAppBase
										.GetInstance().GetServerAddress();
							if (MobileTogetherAppBase.GetInstance()
									.IsAppCustomized())
								shortcutPath = MobileTogetherAppBase
										.GetInstance()
										.GetWorkflowDeploymentPath();
							for (int i = 0; i < inputParametersToStart.length; i++)
								inputParametersToStart[i] = urlParts[i + 5];
							solution = appSettings.findServerAndFile(shortcutServerName, shortcutPath);
							currentServer = solution != null ? solution.first : null;
							isTaskStartConditionSet = true;

						} else if (!MobileTogetherAppBase.GetInstance().IsAppCustomized() && urlAction
								.equals("/change-settings")) {
							// Only non-customized apps accept /change-settings; customized apps
							// get the unknown-command message instead.
							showDialog(CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID);
						} else {
							showMessageBox(getString(
									R.string.unknown_command_in_url).replace(
									"%s", urlAction), true);
						}
					}

				} else {
					// check if the app has a server design to start
					if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
						if (MobileTogetherAppBase.GetInstance().IsCloudApp()) {
							solution = appSettings.findServerForApp();
							if (solution != null) {
								isRunning = MobileTogetherActivityBase.GetApiWithoutWorkflow().IsRunningSolution(solution.first.getName()
										, solution.second.getPath());
								if (isRunning) {
									currentServer = solution.first;
									shortcutServerName = currentServer.getAddress();
									shortcutPath = solution.second.getPath();
								}
							}
						}
						if (!isRunning) {
							shortcutServerName = MobileTogetherAppBase.GetInstance().GetServerAddress();
							currentServer = appSettings.findServerByAddress(shortcutServerName);

							shortcutPath = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();

							if (MobileTogetherAppBase.GetInstance().IsCloudApp()) {
								inputParametersToStart = MobileTogetherAppBase.GetInstance().GetCloudPortalSolutionInputParameters(false);
							} else {
								inputParametersToStart = s_m_sInputParametersToStart;
							}
						}
						// The static input parameters are used up here, and solution is cleared so
						// the file is looked up by path via findFileByPath.
						s_m_sInputParametersToStart = null;
						solution = null;
						isTaskStartConditionSet = true;
					}
				}
			}

			if (isTaskStartConditionSet) {
				runStarted = true;
				finish = false;

				// The caller reads this file name back to build the splash starting message.
				request.inputParameters[0] = AppSettings.DesignFile.extractFileName(shortcutPath);
				AppSettings.DesignFile currentEntry = null;
				if (currentServer != null) {
					// A file already found together with the server is used directly; otherwise
					// the file is searched on the server by path.
					currentEntry = solution != null ? solution.second : currentServer.findFileByPath(shortcutPath);
				}

				if (currentEntry != null) {
					appSettings.setCurrentServer(currentServer);
					// When not ready, the request is parked but runStarted and finish=false are
					// still returned, so onCreate does not close the splash meanwhile.
					if (deferUnlessReady(request)) {
						boolean activityStarted = false;
						// A running solution is picked up only on a fresh start with no active
						// task. Shortcut and cloud-resume launches restore its state. Any other
						// launch (a URL) uninitializes it first and then starts it anew below.
						if (!request.restoring && GetApi().IsRunningSolution(currentServer.name, shortcutPath) && MobileTogetherActivityBase.m_Task == null) {
							if (startedFromShortcut || isRunning) {
								MobileTogetherWorkingActivity.resetState();
								if (request.splashView != null) {
									setContentView(request.splashView);
								}
								startOrRestoreRunningSolutionState(currentEntry, startParams, true, false, MobileTogetherActivityBase.WorkflowEndMode.k_Undefined);
								activityStarted = true;
							} else {
								GetApi().UnInitializeSolution(currentServer.name, shortcutPath);
								RunningSolutionRegistry.getInstance().refresh();
							}
						}
						if (!activityStarted) {
							if (request.splashView != null) {
								setContentView(request.splashView);
							}
							if (MobileTogetherActivityBase.m_Task == null) {
								MobileTogetherAsyncTask task = new MobileTogetherAsyncTask(MobileTogetherSplashScreenActivity.this, currentServer.getName(), shortcutPath
										, startParams, appSettings, inputParametersToStart, getDisplayMetrics(), false, MobileTogetherActivityBase.WorkflowEndMode.k_Undefined, null);

								// With server access mode never, the task runs synchronously on
								// this thread by calling its stages directly, with an empty
								// progress-dialog slot.
								if (task.isServerAccessModeNever()) {
									ProgressDialog[] progressDialogRef = new ProgressDialog[1];
									progressDialogRef[0] = null;
									task.onPreExecute();
									task.onPostExecute(task.doInBackground(progressDialogRef));
								} else {
									// Customized apps that need login and are not using the
									// default account first open the credentials activity. The
									// task state is kept in pendingLogin and resumed in
									// onActivityResult with ACTIVITY_CUSTOM_APP_CHANGE_AUTH.
									if (!request.useDefaultAccount && MobileTogetherAppBase.GetInstance().IsAppCustomized()
											&& !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous()
											&& !MobileTogetherAppBase.GetInstance().IsTrialRunOnClient()) {
										pendingLogin = task.state;
										//set username and password on server dialog and run the task to load data
										Intent credentialsIntent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(s_m_oApplicationContext);
										// If no credentials activity is returned, nothing is
										// started and the splash stays open.
										if (credentialsIntent != null) {
											credentialsIntent.putExtra("OpenedAutomatically", true);
											startActivityForResult(credentialsIntent, ACTIVITY_CUSTOM_APP_CHANGE_AUTH);
										}
									} else {
										onExecuteAsyncTask(appSettings.getCurrentServer(), task);
									}
								}
							}
						}
					} else {
						// The view is nulled after use so that the replay from flushDeferred does
						// not set the content view again.
						if (request.splashView != null) {
							setContentView(request.splashView);
							request.splashView = null;
						}
					}
				} else {
					if (request.splashView != null) {
						setContentView(request.splashView);
					}

					String format = null;
					// The message names why nothing started: no such server, a missing solution
					// while the server has newer workflows, or a plain missing solution.
					if (currentServer == null) {
						format = getString(R.string.mobcore_solution_server_not_found);
					} else if (currentServer.newerWorkflows > 0) {
						format = getString(R.string.mobcore_solution_not_found_new_versions_available);
					} else {
						format = getString(R.string.mobcore_solution_not_found);
					}
					// %%1 is replaced with the design file name and %%2 with the server name; the
					// true argument is passed the same way as for the other message boxes here.
					showMessageBox(format.replace("%%1", request.inputParameters[0]).replace("%%2", shortcutServerName), true);
					MobileTogetherWorkingActivity.resetState();
				}
			} else {
				if (request.splashView != null) {
					setContentView(request.splashView);
				}
				MobileTogetherWorkingActivity.resetState();
			}
		}

		return new boolean[]{runStarted, finish};
	}

	/**
	 * Returns true when no theme result or setup is outstanding. Otherwise it stores the request
	 * for flushDeferred, overwriting any request parked before, and returns false.
	 */
	boolean deferUnlessReady(LaunchRequest launchRequest) {
		if (pendingResults != 0 || setupPending) {
			deferredLaunch = launchRequest;
			return false;
		}
		return true;
	}

	/**
	 * Works the same way as deferUnlessReady for finishes; only the last startOverview value is
	 * kept.
	 */
	boolean deferFinish(boolean startOverview) {
		if (pendingResults != 0 || setupPending) {
			deferredFinish = true;
			deferredFinishFlag = startOverview;
			return false;
		}
		return true;
	}

	/**
	 * Bundles one launch for handleLaunchIntent so it can be replayed unchanged after a deferral.
	 * inputParameters[0] receives the design file name, and restoring marks an activity recreated
	 * from saved state.
	 */
	static class LaunchRequest {
		Intent intent;
		String[] inputParameters;
		SplashMessageView splashView;
		boolean useDefaultAccount;
		boolean restoring;
	}

	void launchThemeActivities() {
		// Two theme activities are started below and each reports back with ACTIVITY_COLOR_THEME, so
		// this counter must equal the number of activities launched; deferred launches and
		// finishes wait until it drops back to 0.
		pendingResults = 2;
		// Called before the counter's activities start, while pendingResults is already 2.
		resetSystemDefaultTheme();

		final Intent intentLight = new Intent(MobileTogetherSplashScreenActivity.this, MobileTogetherWorkingThemeColorActivity.class);
		intentLight.putExtra("Theme", AppCompatDelegate.MODE_NIGHT_NO);
		final Intent intentDark = new Intent(MobileTogetherSplashScreenActivity.this, MobileTogetherWorkingThemeColorActivity.class);
		intentDark.putExtra("Theme", AppCompatDelegate.MODE_NIGHT_YES);

		// A no-argument Handler posts to the thread it was created on, here the UI thread, since
		// this runs from onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivityForResult(intentLight, ACTIVITY_COLOR_THEME);
				startActivityForResult(intentDark, ACTIVITY_COLOR_THEME);
			}
		}, 10);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// ACTIVITY_CUSTOM_APP_CHANGE_AUTH is the credentials activity. Success resumes the task saved
		// in pendingLogin with the entered credentials; cancelling closes the splash screen.
		if (requestCode == ACTIVITY_CUSTOM_APP_CHANGE_AUTH) {
			// The credentials come from the current server, which handleLaunchIntent set through
			// setCurrentServer before opening the credentials activity. A saved state without an
			// API falls back to GetApi().
			if (resultCode == RESULT_OK && pendingLogin != null) {
				AppSettings.ServerEntry entry = getSettings().getCurrentServer();
				MobileTogetherCoreAPI api = pendingLogin.api;
				if(pendingLogin.api == null) {
					api = GetApi();
				}
				api.SetWorkflowCredentials(entry.username, entry.password);
				// The saved task state is pointed at this activity before the task is rebuilt from
				// it.
				pendingLogin.activity = MobileTogetherSplashScreenActivity.this;
				onExecuteAsyncTask(getSettings().getCurrentServer(),
						new MobileTogetherAsyncTask(pendingLogin));
			}else {
				finish();
			}

		}else if (requestCode == ACTIVITY_GOOGLE_PLAY_SERVICES) { // Finished PlayServiceErrorActivity
			// Closes this splash and starts a fresh one, so the Play Services check runs again
			// after the user has dealt with the error.
			finish();
			// Restart
			Intent intent = MobileTogetherAppBase.GetInstance()
					.GetIntentForSplashscreenActivity(MobileTogetherSplashScreenActivity.this);
			if (intent != null) {
				startActivity(intent);
			}

		}else if (requestCode == ACTIVITY_COLOR_THEME) {
			// Once both theme results have come in and setup is done, flushDeferred replays what
			// was parked.
			pendingResults--;
			flushDeferred();
		}
	}

	/**
	 * Does nothing until pendingResults is zero and setupPending is false. After that it runs a
	 * parked finish before a parked launch and clears each once it has run. deferFinish and
	 * deferUnlessReady now return true, so neither is parked again.
	 */
	void flushDeferred() {
		if (pendingResults != 0 || setupPending) {
			return;
		}
		if (deferredFinish) {
			finishSplash(deferredFinishFlag);
			deferredFinish = false;
			deferredFinishFlag = false;
		}
		if (deferredLaunch != null) {
			handleLaunchIntent(deferredLaunch);
			deferredLaunch = null;
		}
	}

	@Override
	public void onBackPressed() {
		// While a task runs, back cancels that task and the activity stays.
		if (m_Task != null)
			m_Task.onCancel(null);
		else
		{
			backPressed = true;
			super.onBackPressed();
		}

	}

	/**
	 * Closes the splash and, if startOverview is set, opens the overview activity. While theme
	 * results or setup are outstanding the call is parked and comes back through flushDeferred.
	 */
	protected void finishSplash(boolean startOverview)
	{
		// Avoid invoking finish() twice
		if (finishStarted)
			return;

		if (!deferFinish(startOverview)) {
			return; // deferredFinish requested, will be flushed later
		}

		finishStarted = true;
		finish();
		// The overview is skipped after a back press or when navigation is blocked; the splash is
		// closed anyway.
		if (startOverview && !backPressed && !navigationBlocked)
		{
			Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(MobileTogetherSplashScreenActivity.this);
			if (intent != null)
				startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// reinitialize the static settings
		AppSettings.reinitialize();
		if (s_m_oApplicationContext==null)
			s_m_oApplicationContext = getApplicationContext();
		instance = this;
		MobileTogetherWorkingActivity.initPurchaseHelper(s_m_oApplicationContext);

		// Read before anything else runs; it later becomes useDefaultAccount, so an app with
		// configured servers skips the credentials activity.
		boolean mayPresentNativeDialogs = AppSettings.hasServers();
		launchThemeActivities();

		int apiVersion = Build.VERSION.SDK_INT;
		// Below API 24 the default is night mode and up to API 28 day mode; newer versions follow
		// the system setting.
		if (apiVersion < Build.VERSION_CODES.N) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
		else if (apiVersion <= Build.VERSION_CODES.P) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
		else {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) RestoreInstanceState(savedInstanceState);
		// pendingLogin is static, so it is cleared to keep a login state left by an earlier
		// instance from being resumed.
		pendingLogin = null;

		SplashMessageView splashView = new SplashMessageView(this);

		// Check if the library can be loaded, at least once. 
		String nativeLoadError = GetApi().tryLoadNativeLibrary();
		// If the native library cannot load, only the message box is shown; no launch is handled
		// and this method does not schedule finishSplash.
		if( nativeLoadError != null )
			showMessageBox( nativeLoadError, true );
		else {
			MobileTogetherCoreAPI.EnableTracing(false);

			AppSettings settings = AppSettings.getInstance();
			String appClassName = settings.getAppClassName();
			String mtClassName = MobileTogetherAppBase.GetInstance().getClassName();
			// Stores the current application class name when none is saved or the saved one
			// differs.
			if( appClassName.equals("") || !appClassName.equals(mtClassName) ) {
				settings.setAppClassName(mtClassName);
				settings.saveSettings(false/*calledFromMainActivity*/);
			}

			// Only a fresh start, not a recreation, initializes the API, verifies running
			// solutions, resets state and empties the temp directory.
			if( savedInstanceState==null ) {
				boolean mayDeleteRunningSolutions = true;
				MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
				api.ensureApiInitialized(getSaveRunningSolutionDirectory(), mayDeleteRunningSolutions);
				verifyRunningSolutions();

				MobileTogetherWorkingActivity.resetState();

				// clean up the temp directory
				DeleteMobileTogetherTempDirectoryContent();
			}

			//////////////////////////////////// check installed version 
			boolean isAppUpdated = false;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if( packageInfo != null ) {
					// A different versionCode than the last recorded one counts as an update:
					// customized apps refresh their default server, all solutions are
					// uninitialized, and the new code is saved.
					isAppUpdated = settings.getLastStartedAppVersion() != packageInfo.versionCode;
					if (isAppUpdated) {
						MobileTogetherAppBase mobileTogetherAppBase = MobileTogetherAppBase.GetInstance();
						if( mobileTogetherAppBase != null &&
								mobileTogetherAppBase.IsAppCustomized() ) {
							settings.updateDefaultServer();
						}
						MobileTogetherCoreAPI api = MobileTogetherActivityBase.GetApiWithoutWorkflow();
						api.UnInitializeAllSolutions();
						settings.setLastStartedAppVersion(packageInfo.versionCode);
						settings.saveSettings(false/*calledFromMainActivity*/);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			//////////////////////////////////// check the CustomApp design files 
			boolean customizationOutdated = isAppUpdated;
			if( MobileTogetherAppBase.GetInstance().IsAppCustomized() &&
					!MobileTogetherAppBase.GetInstance().IsTrialRunOnClient() ) {
				String serverAddress = MobileTogetherAppBase.GetInstance().GetServerAddress();
				String solutionPath = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
				String systemLanguage = MobileTogetherActivityBase.getLanguage();
				Pair<AppSettings.ServerEntry, AppSettings.DesignFile> solution =
						settings.findServerAndFile(serverAddress, solutionPath);

				if (solution != null) {
					String serializedSettings =
							solution.first.getPersistentSettings(solution.second.getPath());
					try {
						JSONObject settingsObj = new JSONObject(serializedSettings);
						// A stored persistent language wins over the system language; only without
						// one does a mismatch with the stored client language mark the design as
						// outdated.
						String persistentLang = settingsObj.optString("PersistentLanguage");
						String clientLang = settingsObj.optString("ClientLanguage");
						if (persistentLang != null && !persistentLang.isEmpty()) {
							systemLanguage = persistentLang;
						} else if (!systemLanguage.equals(clientLang)) {
							customizationOutdated = true; // system language changed
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!customizationOutdated) {
						String designData = solution.first.getFileData(solution.second);
						if (!MobileTogetherActivityBase.GetApiWithoutWorkflow().HasCustomizedAppDesignFileContent(designData)) {
							customizationOutdated = true;
						}
					}
				}

				if (customizationOutdated) {
					// Copies for capture by the worker thread's anonymous class.
					boolean finalIsAppUpdated = isAppUpdated;
					String languageToApply = systemLanguage;
					// Set before the thread starts, so the handleLaunchIntent call further down is
					// parked. The thread clears the flag on the UI thread, which replays the
					// parked work.
					setSetupPending( true );
					new Thread(new Runnable() {
						@Override
						public void run() {
							SetCustomizedDesignFileContent(finalIsAppUpdated, languageToApply);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setSetupPending( false );
								}
							});
						}
					}).start();
				}
			}

			//////////////////////////////////// continue
			final Intent intent = getIntent();

			initDeviceInfos();

			// A task left over from an earlier run is cancelled on a fresh start and cleared, so
			// handleLaunchIntent sees no active task.
			if (MobileTogetherActivityBase.m_Task != null && savedInstanceState == null) {
				MobileTogetherActivityBase.m_Task.cancelTask(true);
				if (MobileTogetherActivityBase.m_Task != null) {
					MobileTogetherActivityBase.m_Task.cancel(false);
				}
				MobileTogetherActivityBase.m_Task = null;
			}

			// Create the NotificationChannel, only on API 26+
			createNotificationChannel();
			
			// Check if Google Play Services is available
			boolean isGoogleServicesOK = true;
			isGoogleServicesOK = checkPlayServices();

			// When Play Services are missing, no launch is handled here; checkPlayServices or its
			// dialog ends the splash.
			if(isGoogleServicesOK) {
				boolean startTaskSucceded = false;
				// open the new page (when the user click on the app-shortcut) or an existing one
				String[] inputParams = {""};

				LaunchRequest launch = new LaunchRequest();
				launch.intent = intent;
				launch.inputParameters = inputParams;
				launch.splashView = splashView;
				launch.useDefaultAccount = mayPresentNativeDialogs;
				// True when the activity is recreated; it stops handleLaunchIntent from restoring
				// a running solution.
				launch.restoring = savedInstanceState != null;

				boolean[] result = handleLaunchIntent(launch);
				startTaskSucceded = result[0];
				final boolean requestFinish = result[1];

				// On API 31 and above the splash closes at once; older versions keep it up for
				// splashDelay first.
				if (requestFinish) {
					if (Build.VERSION.SDK_INT >= 31) {
						finishSplash(requestFinish);
					}
					else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finishSplash(requestFinish);
							}
						}, splashDelay);
					}
				}

				// The starting message appears only for non-customized apps, and only when a run
				// was started or parked.
				if (startTaskSucceded && !MobileTogetherAppBase.GetInstance().IsAppCustomized())
					splashView.setStartingMessage(inputParams[0]);
			}
		}
	}

	/**
	 * Builds the dialog that confirms changing server settings from a URL. The current settings
	 * are pushed into the native API before it is queried. When the query says configuring by URL
	 * is not possible, only an OK button is offered. Every button ends in finishSplash(true).
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		final AlertDialog.Builder alert;

		switch (id) {
			case CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID:
				saveServerConfig(getSettings());

				boolean[] canConfigureByUrl = new boolean[1];
				String msg = GetApi().QueryMergeServerConfig(canConfigureByUrl);

				alert = new AlertDialog.Builder(this);
				alert.setMessage(msg);
				alert.setTitle(R.string.configure_servers_via_url_title);
				alert.setCancelable(false);
				if (!canConfigureByUrl[0]) {
					alert.setPositiveButton(R.string.mobcore_MessageBox_Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finishSplash(true);
						}
					});
				} else {
					alert.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Running solutions are ended before the merge. The registry is
							// refreshed afterwards so it matches the new server list.
							GetApi().TerminateSolutionsForServerMerge();
							AppSettings settings = getSettings();
							applyServerConfig(settings);
							RunningSolutionRegistry.getInstance().refresh();
							Toast.makeText(MobileTogetherSplashScreenActivity.this, R.string.configure_servers_via_url_done, Toast.LENGTH_LONG).show();
							finishSplash(true);
						}
					});

					alert.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finishSplash(true);
						}
					});
				}

				dialog = alert.create();
				dialog.setCanceledOnTouchOutside(false);
				break;

			default:
				dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	/**
	 * Merges the native API's server configuration into settings. Servers are matched by address:
	 * a match is updated, a missing one is created, and any server not in the configuration is
	 * removed. An out-of-range active index selects the first server if there is one. Example:
	 * with 3 servers and active index 5, server 0 is selected; with no servers, none is.
	 */
	private void applyServerConfig(AppSettings settings) {
		MobileTogetherCoreAPI api = GetApi();
		api.MergeServerConfig();

		boolean showWorkflows = api.GetServerConfigDetailsView();
		boolean reloadWorkflows = api.GetServerConfigRefreshSolutionsOnStart();

		settings.setShowWorkflowsInListView(showWorkflows);
		settings.setReloadWorkflowsOnStartup(reloadWorkflows);

		// update/add servers
		int count = api.GetServerConfigServerCount();
		// Starts as a copy of every server; each one matched by address is taken out, and the ones
		// left over are deleted below.
		ArrayList<AppSettings.ServerEntry> remains = new ArrayList<>(settings.getServerList());
		for (int i = 0; i < count; i++) {
			String ip = api.GetServerConfigServerDataAddress(i);
			AppSettings.ServerEntry entry = settings.findServerByAddress(ip);

			if(entry == null)
				entry = settings.createServer();
			else
				remains.remove(entry);

			entry.name = api.GetServerConfigServerDataName(i);
			entry.address = ip;
			entry.port = api.GetServerConfigServerDataPort(i);
			entry.useSsl = api.GetServerConfigServerDataUseSsl(i);
			entry.username = api.GetServerConfigServerDataUserName(i);
			entry.password = api.GetServerConfigServerDataPassword(i);
			entry.savePassword = api.GetServerConfigServerDataSavePassword(i);
			entry.loginDisplayName = api.GetServerConfigServerDataLoginProviderDisplayName(i);
			entry.loginPrefix = api.GetServerConfigServerDataLoginProviderPrefix(i);
			entry.loginSuffix = api.GetServerConfigServerDataLoginProviderSuffix(i);
		}
		// delete the remains
		for (AppSettings.ServerEntry entry : remains) {
			settings.removeServer(entry, false);
		}

		int activeServerIndex = api.GetServerConfigActiveServerIndex();
		// Checked against the count after the removals, so the index refers to the merged list.
		if(activeServerIndex < 0 || activeServerIndex >= settings.getServerCount()){
			LogI("UpdateServerConfiguration - Invalid active server number");
			if(settings.getServerCount() > 0) {
				LogI("UpdateServerConfiguration - Setting the first available server");
				settings.selectServerAt(0);
			}
		} else {
			settings.selectServerAt(activeServerIndex);
		}

		settings.saveCurrentServerIndexForOverview();
		settings.saveSettings(true);
	}

	/**
	 * Pushes the current settings into the native API. The server list there is cleared and then
	 * appended in settings order, so its indexes match getServerAt. savePassword is passed as
	 * text.
	 */
	private void saveServerConfig(AppSettings settings) {
		MobileTogetherCoreAPI api = GetApi();
		api.SetServerConfigActiveServerIndex(settings.getCurrentServerIndex());
		api.SetServerConfigDetailsView(settings.isShowWorkflowsInListView());
		api.SetServerConfigRefreshSolutionsOnStart(settings.isReloadWorkflowsOnStartup());

		api.SetServerConfigDeleteAllServers();
		int count = settings.getServerCount();
		for (int i = 0; i < count; i++) {
			AppSettings.ServerEntry entry = settings.getServerAt(i);
			api.SetServerConfigAppendServer(entry.name, entry.address, entry.getServerId(), entry.embeddedServer, entry.port, entry.username, entry.password, String.valueOf(entry.savePassword), entry.loginDisplayName, entry.useSsl);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
	
	/**
	 * Any touch-down closes the splash; only non-customized apps then open the overview activity.
	 * Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			finishSplash(!MobileTogetherAppBase.GetInstance().IsAppCustomized());
		}
		
		return true;
	}

	/**
	 * Every change flushes, so clearing the flag replays a parked launch or finish.
	 */
	private void setSetupPending( boolean setupPending) {
		this.setupPending = setupPending;
		flushDeferred();
	}

	/**
	 * Static task state saved while the credentials activity is open and resumed in
	 * onActivityResult.
	 */
	public static MobileTogetherAsyncTask.TaskState pendingLogin;

	/**
	 * Image view that shows the portrait splash image for 0 or 180 degree rotation, or when no
	 * landscape image resource exists (id 0), and the landscape image otherwise. The text size
	 * comes from the display height in portrait and from the width in landscape, divided by dpi.
	 * The same size is copied into the paint so drawing matches the TextView.
	 */
	private static class SplashMessageView extends ImageView
	{
		// ctor
		private SplashMessageView(MobileTogetherSplashScreenActivity splashActivity)
		{
			super(splashActivity);
			messageView = new TextView(splashActivity);
			messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			messageView.setTextColor(0xFF004778);
			messageView.setTypeface(Typeface.DEFAULT_BOLD);
			// fill the paint with the drawing parameters
			paint.setColor(0xFF004778);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
			int rotation = splashActivity.getWindow().getWindowManager().getDefaultDisplay().getRotation();
			MobileTogetherActivityBase.DisplayMetricsInfo displayMetricsInfo = splashActivity.getDisplayMetrics();

			if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) || (MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenLandscape() == 0))
			{
				setImageResource(MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenPortrait());
				screenHeight = displayMetricsInfo.heightPixels;
				float scaledDensity = displayMetricsInfo.heightPixels / displayMetricsInfo.dpi * 25.4f;
				messageView.setTextSize(5, 0.045f * scaledDensity);
				paint.setTextSize(messageView.getTextSize());
			}
			else
			{
				setImageResource(MobileTogetherAppBase.GetInstance().GetResourceId_SplashScreenLandscape());
				float scaledDensity = displayMetricsInfo.widthPixels / displayMetricsInfo.dpi * 25.4f;
				messageView.setTextSize(5, 0.045f * scaledDensity);
				paint.setTextSize(messageView.getTextSize());
			}
			// In multi-window mode the image keeps its proportions inside the view; otherwise it
			// is stretched to fill it.
			if (Build.VERSION.SDK_INT >= 24 && splashActivity.isInMultiWindowMode())
			  setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			else
			  setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		/**
		 * Set only in the portrait branch; it places the message vertically in onDraw.
		 */
		private int screenHeight;
		TextView messageView;
		Paint paint = new Paint();

		String message = null;
		/**
		 * Fills the format resource with the page name; onDraw shows it once and then clears it.
		 */
		private void setStartingMessage(String pageName)
		{
			message = String.format(getContext().getString(R.string.shortcut_starting), pageName);
		}

		/**
		 * The TextView is measured only to get the horizontal centre: with an EXACTLY spec its
		 * measured width is the canvas width, so a 1080-pixel-wide canvas gives x = 540. The
		 * baseline is the text size plus 35% of screenHeight. The message is cleared after
		 * drawing, so later redraws show only the image.
		 */
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			setMeasuredDimension(canvas.getWidth(), canvas.getHeight());
			if (message != null && message.length() > 0)
			{
				messageView.setText(message);
				messageView.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(canvas.getHeight(), MeasureSpec.EXACTLY));
				canvas.drawText(message, (float)messageView.getMeasuredWidth() / 2.0f, paint.getTextSize() + (float) screenHeight * 0.350f, paint);
				message = null;
			}
		}

	}

}
