/*
 * Runs one workflow operation off the UI thread for an activity and routes its result back to that
 * activity. The operations are starting or advancing a workflow, listing designs or login
 * providers, changing a password, returning a license, sending data to a server, downloading a
 * file, or reading contacts or the calendar. Each constructor fills a TaskState with a TaskType
 * and the inputs that type needs. startTask picks a dialog message, may build a cancellable
 * progress dialog, and executes; runTask dispatches on the type to the core API and packs the
 * result into a Long array. onPostExecute unpacks that array per type, calls the activity's
 * OnAfter callbacks or starts activities, then dismisses the dialog and calls finishTask, while
 * cancelTask tears down network requests, the registered solution and the dialog.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The progress dialog is the execute argument, progress travels as Integer triples and results as
 * Long arrays. The task also serves as the dialog's own cancel listener.
 */
public class MobileTogetherAsyncTask extends
		AsyncTask<ProgressDialog, Integer, Long[]> implements
		DialogInterface.OnCancelListener {

	/**
	 * Selects the branch taken in runTask, onPostExecute and cancelTask, and decides whether a
	 * dialog is shown; the shown code only compares values and never uses their order.
	 */
	enum TaskType {
		k_nGetFirstPage,
		k_nGetNextPage,
		k_nGetNextPageViaSend,
		k_nGetNextSubnavigationPageInstanceData,
		k_nCloseSubpage,
		k_nSubmitAndExitWorkflow,
		k_nSaveAndExitWorkflow,
		k_nHandleActions,
		k_nGetAvailableDesignFilePathAndDesc,
		k_nGetAvailableDesignFilePathAndDesc_OnStartup,
		k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode,
		k_nReturnLicense,
		k_nChangePassword,
		k_nGetLoginProviders,
		k_nSendInfosetToEmbeddedServer,
		k_nSetOrientationChangeMainPage,
		k_nSetOrientationChangeSubPage,
		k_nUpdateChartsOrImages,
		k_nDownloadFile,
		k_nSendPlaybackResultsToServer,
		k_nReadContacts,
		k_nReadWriteCalendar,
		k_nSendPushNotificationToken
	};

	/**
	 * Holds every input and result of one task. Each constructor fills only the fields its task
	 * type reads, and the rest keep their defaults. onPostExecute hands the whole object to the
	 * activity's m_TaskSettingsSafe when the activity reports a password-dialog error.
	 */
	static class TaskState {
		// info needed for all
		MobileTogetherActivityBase activity = null;
		TaskType taskType;

		/**
		 * Serves two types: download tasks pass it back through OnAfterAsyncTaskFileDownloaded,
		 * while k_nGetNextPage passes it to getNextPageCount.
		 */
		long downloadId = 0;
		/**
		 * Pending instance keys for chart, image and orientation updates. They are passed to
		 * updateChartsOrImages and afterwards compared with the working activity's
		 * changedInstanceIds.
		 */
		long[] resultLongs = null;
		long[] resultParams = null;

		// needed for api
		String serverName = null;
		String designPath;
		HashMap<String, String> extraParams = null;

		// needed for dialog
		boolean showDialog = true;
		/**
		 * Filled from the showWaitCursor constructor argument and forwarded to
		 * OnAfterHandleActions.
		 */
		boolean keepOpen = true;
		String waitMessage = null;

		String oldPassword = null;
		String newPassword = null;

		boolean overwrite = true;
		String sourceUrl = null;
		String targetPath = null;
		String errorMessage = null;
		/**
		 * Forwarded to the core API calls for first page, design list and license return.
		 */
		MobileTogetherActivityBase.DisplayMetricsInfo onFinished = null;
		private boolean shortcutStart = false;
		private boolean clearRuns = false;
		/**
		 * Passed to CheckRunninWorkflowHandling when a first page succeeds.
		 */
		private MobileTogetherActivityBase.WorkflowEndMode displayMode = MobileTogetherActivityBase.WorkflowEndMode.k_Undefined;
		private String[] designFilter = null;
		MobileTogetherCoreAPI api = null;
		MobileTogetherContacts contacts = null;
		MobileTogetherCalendar calendar = null;
		/**
		 * Forwarded as the second argument of OnAfterHandleActions.
		 */
		int actionFlags = 0;
		/**
		 * Passed to getFirstPageCount with the page limit.
		 */
		String pushTag;

		/**
		 * True only when a server entry named serverName exists and it reports a stand version
		 * above zero for designPath. onPostExecute sends this as IsStandalone, and in never-access
		 * mode it decides whether the listed task types block.
		 */
		boolean hasPendingDesign() {
			AppSettings.ServerEntry entry = findDesignInfo();

			return entry != null && entry.getStandVersion(designPath) > 0;
		}

		/**
		 * Returns null when AppSettings has no instance or has no server with this name.
		 */
		AppSettings.ServerEntry findDesignInfo() {
			AppSettings settings = AppSettings
					.getInstance();

			return settings == null ? null : settings
					.findServerByName(this.serverName);
		}

		/**
		 * Resolves the server entry, then the design file by designPath. It returns that file's
		 * timeoutSeconds, or 20 when either lookup fails, and k_nGetFirstPage passes the value to
		 * getFirstPageCount.
		 */
		int getPageLimit() {
			AppSettings.DesignFile design = null;
			{
				AppSettings.ServerEntry server = findDesignInfo();
				design = server == null ? null : server
						.findFileByName(this.designPath);
			}

			return (design == null) ? 20 : design.timeoutSeconds;
		}
	}

	/**
	 * Copy buffer for HTTP downloads; each read fills at most 8192 bytes before they are written
	 * out. Being static, one array serves every instance.
	 */
	static final byte[] readBuffer = new byte[8192];

	TaskState state = null;

	public boolean isProgressNeeded() { return isBlockingTask(); }

	/**
	 * Decides between a modal progress dialog (true) and only the title-bar spinner (false). The
	 * checks run in order and the first false wins: never-access mode, a visible wait cursor,
	 * playback batch or single-file mode, the splash screen, showDialog being false, and finally
	 * the background type list. Because it reads global state, startTask, onPreExecute, cancelTask
	 * and onPostExecute can each get a different answer. Example: outside never mode,
	 * k_nGetNextPage with showDialog true and no playback or splash returns true.
	 */
	public boolean isBlockingTask() {
		// depends on serverAccessMode.

		if (isServerAccessModeNever()) {
			// in never mode only these tasks may block, and only without a
			// pending design
			switch (state.taskType) {
			case k_nGetFirstPage:
			case k_nGetAvailableDesignFilePathAndDesc:
			case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
			case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
			case k_nReturnLicense:
			case k_nChangePassword:
			case k_nGetLoginProviders:
			// For these types a pending design makes the task non-blocking; otherwise the general
			// checks below still apply.
			case k_nSendInfosetToEmbeddedServer: {
				if (state.hasPendingDesign())
					return false;
			}
				break;

			// In never-access mode every type not listed above is non-blocking.
			default:
				return false;
			}
		}

		if (MobileTogetherActivityBase.isShowingWaitCursor())
			return false;

		if (getApi() != null) {
			if (getApi().IsPlaybackBatchMode())
				return false;
			else if (getApi().IsPlaybackSingleFileMode())
				return false;
		}

		if (isStartupSplashScreen())
			return false;

		if (!state.showDialog)
			return false;

		// These types run while a page is shown or during startup, so they never raise the dialog,
		// even with showDialog true.
		switch (state.taskType) {

		case k_nUpdateChartsOrImages:
		case k_nHandleActions:
		case k_nSetOrientationChangeMainPage:
		case k_nSetOrientationChangeSubPage:
		case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
		case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
		case k_nDownloadFile:
		case k_nSendPlaybackResultsToServer:
		case k_nReadContacts:
		case k_nSendPushNotificationToken:
		case k_nReadWriteCalendar:
			// do not show task dialog
			return false;
		}

		return true;
	}

	/**
	 * Always false in the cloud app. Otherwise it is true when the task's activity is the splash
	 * screen, and it turns false once resetDialog clears the activity.
	 */
	boolean isStartupSplashScreen() {
		boolean isCloud = MobileTogetherAppBase.GetInstance().IsCloudApp();
		if (isCloud)
			return false;

		// true if the task runs in the startup splash screen
		return state.activity != null
				&& (state.activity instanceof MobileTogetherSplashScreenActivity);
	}

	/**
	 * runTask writes this flag on the worker thread while the cancel handlers read it on the UI
	 * thread; synchronizing both accessors makes each read see the latest write.
	 */
	public synchronized boolean isCancellable() {
		return cancellable;
	}

	synchronized void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/**
	 * Set once either callback is attached and never cleared here. This lets cancelTask tell a
	 * task whose callbacks have since gone null apart from one that never had any.
	 */
	private boolean hasCallback = false;
	/**
	 * Set when a cancel request was refused. onPostExecute then hides the title-bar spinner even
	 * for a blocking task.
	 */
	private boolean cancelDenied = false;
	/**
	 * runTask clears this while the design info fetched for a non-negative count is stored, then
	 * sets it again.
	 */
	private boolean cancellable = true;

	/**
	 * Prefers the server name registered for the activity's workflow key, then the name of the
	 * settings' current server. With a null activity or no match it logs and returns an empty
	 * string.
	 */
	String getServerName(MobileTogetherActivityBase activity) {

		AppSettings.ServerEntry serverEntry = null;
		if (activity != null) {

			RunningSolutionInfo info = RunningSolutionRegistry.getInstance().find(activity.m_nWorkflowKey);
			if (info != null)
				return info.getServerName();

			AppSettings settings = MobileTogetherActivityBase
					.getSettings();

			if (settings != null) {
				serverEntry = settings.getCurrentServer();
			}

			if (serverEntry != null) {
				return serverEntry.getName();
			}
		}

		Log.e("MobileTogetherAsyncTask", "GetServerName: no server name found!");

		return "";
	}

	/**
	 * Sender whose connection cancelTask disconnects.
	 */
	private HttpRequestSender taskCallback = null;

	/**
	 * Helper that cancelTask cancels.
	 */
	private OkHttpClientHelper completionListener = null;

	OkHttpClientHelper getCompletionListener() {
		return completionListener;
	}

	/**
	 * Passing null clears the reference but leaves hasCallback as it was.
	 */
	void setTaskCallback(HttpRequestSender taskCallback) {
		this.taskCallback = taskCallback;
		if (taskCallback != null) {
			hasCallback = true;
		}
	}

	void setCompletionListener(OkHttpClientHelper completionListener) {
		this.completionListener = completionListener;
		if (completionListener != null) {
			hasCallback = true;
		}
	}

	MobileTogetherAsyncTask(TaskState state) {
		this.state = state;
	}

	/**
	 * Device-only task with no server name or own API, so getApi falls back to the activity's API.
	 */
	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			MobileTogetherCalendar oCalendar) {
		state = new TaskState();
		state.taskType = TaskType.k_nReadWriteCalendar;
		state.activity = activity;
		state.calendar = oCalendar;
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			MobileTogetherContacts contacts) {
		state = new TaskState();
		state.taskType = TaskType.k_nReadContacts;
		state.activity = activity;
		state.contacts = contacts;
	}

	/**
	 * Registers serverName under workflow key 0 in the running solution registry, as the login
	 * provider, password and design list constructors also do.
	 */
	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			AppSettings settings, String serverName,
			MobileTogetherActivityBase.DisplayMetricsInfo onFinished) {
		state = new TaskState();
		state.taskType = TaskType.k_nReturnLicense;
		state.serverName = serverName;
		state.activity = activity;
		state.onFinished = onFinished;
		RunningSolutionRegistry.getInstance().register(0L, new RunningSolutionInfo(serverName, ""));
	}

	public MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			String serverName, String designPath,
			HashMap<String, String> extraParams,
			AppSettings settings,
			String[] designFilter,
			MobileTogetherActivityBase.DisplayMetricsInfo onFinished,
			boolean shortcutStart,
			MobileTogetherActivityBase.WorkflowEndMode displayMode, String pushTag) {
		// Delegates with clearRuns false.
		this(activity, serverName, designPath, extraParams, settings,
				designFilter, onFinished, shortcutStart, false, displayMode, pushTag);
	}

	/**
	 * Builds a first-page task and sets up a dedicated core API right in the constructor, on the
	 * calling thread. It records the design path as last loaded and registers the new workflow key
	 * with the server name. runTask calls initializeApi again only if this one did not leave the
	 * API initialized.
	 */
	public MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			String serverName, String designPath,
			HashMap<String, String> extraParams,
			AppSettings settings,
			String[] designFilter,
			MobileTogetherActivityBase.DisplayMetricsInfo onFinished,
			boolean shortcutStart, boolean clearRuns,
			MobileTogetherActivityBase.WorkflowEndMode displayMode, String pushTag) {

		{
			state = new TaskState();
			state.taskType = TaskType.k_nGetFirstPage;
			state.designPath = designPath;
			state.pushTag = pushTag;
			state.extraParams = extraParams;
			state.serverName = serverName;
			state.activity = activity;
			state.onFinished = onFinished;
			state.shortcutStart = shortcutStart;
			state.clearRuns = clearRuns;
			state.displayMode = displayMode;
			state.designFilter = designFilter;

			{
				// cancelTask resets this to an empty path when a splash-screen task is cancelled.
				MobileTogetherActivity.SetLastLoadedDesignFilePath(designPath);
			}

			// A task-owned API means getApi returns this object rather than the activity's, and
			// cancelTask uninitializes it.
			state.api = new MobileTogetherCoreAPI(0L);
			{
				state.api.initializeApi(state.activity, state.designPath,
						state.extraParams, state.clearRuns, state.designFilter, state.onFinished);

				RunningSolutionRegistry.getInstance().register(state.api.getWorkflowKey(),
						new RunningSolutionInfo(state.serverName, ""));
			}
		}
	}

	public MobileTogetherAsyncTask(
			MobileTogetherActivityBase activity,
						String serverName,
			MobileTogetherActivityBase.DisplayMetricsInfo onFinished,
			boolean isStartupSplashScreen, boolean isBatchModeAutomatedTest) {
		state = new TaskState();
		// The batch test flag wins over the splash flag when both are set; with neither flag set
		// the type is the plain design list.
		state.taskType = isBatchModeAutomatedTest ?
				TaskType.k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode :
				(isStartupSplashScreen ? TaskType.k_nGetAvailableDesignFilePathAndDesc_OnStartup :
						TaskType.k_nGetAvailableDesignFilePathAndDesc);
		state.serverName = serverName;
		state.activity = activity;
		state.onFinished = onFinished;

		final AppSettings settings = AppSettings
				.getInstance();

		AppSettings.ServerEntry serverEntry = settings != null ? settings
				.findServerByName(state.serverName) : null;
		if (serverEntry != null) {
			// Marks the server entry dirty before the design list is fetched.
			serverEntry.setDirty(true);
		}
		RunningSolutionRegistry.getInstance().register(0L, new RunningSolutionInfo(serverName, ""));
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity, String serverName) {
		state = new TaskState();
		state.taskType = TaskType.k_nGetLoginProviders;
		state.activity = activity;
		state.serverName = serverName;
		RunningSolutionRegistry.getInstance().register(0L, new RunningSolutionInfo(serverName, ""));
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			AppSettings settings, String serverName,
			String currentPassword, String newPassword) {
		state = new TaskState();
		state.taskType = TaskType.k_nChangePassword;
		state.serverName = serverName;
		state.activity = activity;
		state.oldPassword = currentPassword;
		state.newPassword = newPassword;
		RunningSolutionRegistry.getInstance().register(0L, new RunningSolutionInfo(serverName, ""));
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			String serverName, String currentPassword, String newPassword) {
		state = new TaskState();
		state.taskType = TaskType.k_nChangePassword;
		state.serverName = serverName;
		state.activity = activity;
		state.oldPassword = currentPassword;
		state.newPassword = newPassword;
		RunningSolutionRegistry.getInstance().register(0L, new RunningSolutionInfo(serverName, ""));
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			TaskType taskType) {
		this(activity, taskType, 0, true);
	}

	/**
	 * keepOpen takes the showWaitCursor value. activity and serverName must be assigned before
	 * isBlockingTask runs, because it reaches the API through the activity; the wait message is
	 * only loaded for blocking tasks.
	 */
	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			TaskType taskType, int requestedAction, boolean showWaitCursor) {
		state = new TaskState();
		state.taskType = taskType;
		state.actionFlags = requestedAction;
		state.keepOpen = showWaitCursor;
		state.activity = activity;
		state.serverName = getServerName(activity);
		if (isBlockingTask())
			state.waitMessage = activity
					.getString(R.string.mobcore_ContinueWorkflow);
	}

	/**
	 * sourceUrl may be a plain path, a file URI or a network URL; runTask chooses a copy method
	 * from its scheme.
	 */
	MobileTogetherAsyncTask(MobileTogetherActivityBase m_Activity,
			String currentDesignFilePath, String pendingDesignFilePath,
			boolean overwrite, long downloadId) {
		state = new TaskState();
		state.taskType = TaskType.k_nDownloadFile;
		state.activity = m_Activity;
		state.downloadId = downloadId;
		state.overwrite = overwrite;
		state.sourceUrl = currentDesignFilePath;
		state.targetPath = pendingDesignFilePath;
	}

	/**
	 * True only for a first-page task whose designPath and serverName equal the design entry's
	 * path and the server entry's name. A null argument, null state, null fields or any other task
	 * type yields false.
	 */
	public boolean matchesDesign(AppSettings.ServerEntry matchingServerEntry, AppSettings.DesignFile matchingDesignEntry) {
		if (matchingDesignEntry != null) {
			if (matchingServerEntry != null && state != null) {
				if (state.taskType == TaskType.k_nGetFirstPage) {
					if (state.designPath != null
							&& state.serverName != null) {
						return state.designPath.equals(matchingDesignEntry.path)
								&& state.serverName
								.equals(matchingServerEntry.name);
					}
				}
			}
		}

		return false;
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			TaskType taskType, boolean showDialog, String waitMessage) {
		state = new TaskState();
		state.taskType = taskType;
		state.showDialog = showDialog;
		state.waitMessage = waitMessage;
		state.activity = activity;
		state.serverName = getServerName(activity);
		// getApi resolves through the activity here, so activity has to be assigned on the line
		// above first.
		state.designPath = getApi().getLastInitializedFilePath();
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			TaskType taskType, boolean showDialog, String waitMessage, long downloadId) {
		state = new TaskState();
		state.taskType = taskType;
		state.downloadId = downloadId;
		state.showDialog = showDialog;
		state.waitMessage = waitMessage;
		state.activity = activity;
		state.serverName = getServerName(activity);
	}

	/**
	 * pendingKeys become resultLongs and are later passed to updateChartsOrImages.
	 */
	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			boolean setOrientationMain, long[] pendingKeys) {
		state = new TaskState();
		state.taskType = setOrientationMain ? TaskType.k_nSetOrientationChangeMainPage
				: TaskType.k_nSetOrientationChangeSubPage;
		state.activity = activity;
		state.serverName = getServerName(activity);
		state.resultLongs = pendingKeys;
	}

	MobileTogetherAsyncTask(MobileTogetherActivityBase activity,
			long[] pendingKeys) {
		state = new TaskState();
		state.taskType = TaskType.k_nUpdateChartsOrImages;
		state.activity = activity;
		state.serverName = getServerName(activity);
		state.resultLongs = pendingKeys;
	}

	/**
	 * Calls execute, which AsyncTask requires on the UI thread. The dialog is built here and shown
	 * either at once or after a delay.
	 */
	void startTask() {
		// if tasks need a long time, use delay to not display dialog if they
		// are fast
		int delay = 0;

		// Next-page types get a 200 ms delay: the dialog is built but only shown by a posted
		// runnable, which resetDialog removes if the task ends first.
		switch (state.taskType) {
			case k_nGetNextPageViaSend:
			case k_nGetNextPage:
			case k_nGetNextSubnavigationPageInstanceData:
				delay = 200;
		}

		switch (state.taskType) {
			case k_nGetFirstPage:
				// For the first page the message depends on whether the settings' current server
				// is embedded; this reads getCurrentServer, not the task's serverName.
				if (AppSettings.getInstance().getCurrentServer().embeddedServer)
					message = state.activity.getString(R.string.mobcore_WaitingForUserInput);
				else
					message = state.activity.getString(R.string.mobcore_StartingWorkflow);
				break;

			case k_nGetNextPage:
			case k_nGetNextPageViaSend:
			case k_nGetNextSubnavigationPageInstanceData:
			case k_nCloseSubpage:
			case k_nSaveAndExitWorkflow:
			case k_nSubmitAndExitWorkflow:
				// These types use the caller's waitMessage; when it is null, showProgressDialog
				// sets no message.
				message = state.waitMessage;
				break;

			case k_nGetAvailableDesignFilePathAndDesc:
				message = state.activity.getString(R.string.load_available_workflows);
				break;

			case k_nGetLoginProviders:
				message = state.activity.getString(R.string.load_login_providers);
				break;

			case k_nChangePassword:
				message = state.activity
						.getString(R.string.mobcore_changing_password);
				break;

			case k_nSendInfosetToEmbeddedServer:
				message = state.activity.getString(R.string.mobcore_SendInfosetToEmbeddedServerDlgMsg);
				break;

			case k_nReturnLicense:
				// The returning_license template is filled with the server name through
				// String.format.
				message = String.format(
						state.activity.getString(R.string.returning_license),
						state.serverName);
				break;
			default:
				break;
		}

		// Shows the dialog at once only when there is no delay; with a delay it stays hidden until
		// the runnable fires.
		showProgressDialog(delay == 0);

		if (delay != 0 && progressDialog != null) {
			handler = new Handler();

			showDialogRunnable = new Runnable() {
				@Override
				public void run() {
					progressDialog.show();
				}
			};

			handler.postDelayed(showDialogRunnable, delay);
		}

		// The dialog, or null for non-blocking tasks, is the execute argument.
		super.execute(progressDialog);
	}

	/**
	 * Dismisses the dialog and drops the activity reference; onPostExecute calls this last.
	 */
	void finishTask() {
		resetDialog(false);
	}

	/**
	 * The pending delayed show is removed before the dismiss, so the runnable cannot show a dialog
	 * after the task has ended. With continueBusy false the activity reference is cleared, and
	 * code reading state.activity afterwards sees null.
	 */
	void resetDialog(boolean continueBusy) {
		if (handler != null)
			handler.removeCallbacks(showDialogRunnable);
		if (progressDialog != null)
			progressDialog.dismiss();

		handler = null;
		showDialogRunnable = null;
		progressDialog = null;

		if (!continueBusy) {
			state.activity = null;
		}
	}

	/**
	 * Flags the AsyncTask as cancelled before tearing down the network callbacks, then notifies
	 * the activity, and runs resetDialog last.
	 */
	void cancelTask(boolean continueBusy) {
		if (state != null) {
			// A cancelled splash-screen start forgets the last loaded design path.
			if (isStartupSplashScreen()) {
				MobileTogetherActivity.SetLastLoadedDesignFilePath("");
			}
		}

		// When a callback was once attached but both are now null, a call with continueBusy false
		// is ignored. This happens unless the task is a first-page task, has no activity, or runs
		// in the splash screen.
		if (taskCallback == null && completionListener == null && hasCallback) {
			// ignore this onCancel
			if (!continueBusy) {
				if ((state == null || state.taskType != TaskType.k_nGetFirstPage)
						&& state.activity != null
						&& !isStartupSplashScreen()) {
					MobileTogetherActivityBase.LogW("MobileTogether",
							"ignore onCancel in AsyncTask");
					return;
				}
			}
		}

		boolean wantBusy = false;

		// cancel(false) does not interrupt the worker thread. The download loop and reportProgress
		// notice it by polling isCancelled, and AsyncTask then delivers onCancelled(result)
		// instead of onPostExecute.
		cancel(false);

		if (taskCallback != null) {
			taskCallback.disconnectConnection();
		}

		if (completionListener != null) {
			completionListener.cancel();
		}

		if (state != null && state.activity != null) {
			// A first-page task owns its workflow, so cancelling removes it from the registry,
			// uninitializes the API and zeroes its key.
			if (state.taskType == TaskType.k_nGetFirstPage ) {

				final MobileTogetherCoreAPI oApi = getApi();
				{
					RunningSolutionRegistry.getInstance().remove(oApi.getWorkflowKey());
					oApi.unInitialize();
					oApi.m_workflowKey = 0L;
				}

			}

			if (state.taskType == TaskType.k_nDownloadFile) {

				// The cancel message has {url} filled with the source and the credentials removed,
				// then goes through the same callback as a finished download.
				String toastTemplate = state.activity
						.getString(R.string.mobcore_DownloadingFileCancelled);
				String downloadSource = state.sourceUrl;
				String replace = toastTemplate.replace("{url}",
						downloadSource);
				replace = redactUserInfo(replace, null);
				state.activity.OnAfterAsyncTaskFileDownloaded(
						replace, state.overwrite,
						state.downloadId);
			}

			Toast toast = Toast.makeText(state.activity, R.string.cancelled,
					Toast.LENGTH_SHORT);
			toast.show();

			state.activity.OnAfterAsyncTaskFinished(
					this, true);

			// Non-blocking tasks turned the title-bar spinner on in onPreExecute, so it is turned
			// off here.
			if (!isBlockingTask()) {
				state.activity
						.my_setProgressBarIndeterminateVisibility(false);
			}

			// A cancelled splash start opens the shutdown activity in a new task that clears the
			// back stack.
			if (isStartupSplashScreen() && !continueBusy) {
				Context applicationContext = state.activity.getApplication();
				Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForShutdownActivity(applicationContext);
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					applicationContext.startActivity(intent);
				}
			}
		}

		// resetDialog keeps the activity only for these four types when continueBusy is false. Any
		// other type, or a call with continueBusy true, clears it.
		if (state != null
				&& (state.taskType == TaskType.k_nHandleActions
				|| state.taskType == TaskType.k_nGetNextSubnavigationPageInstanceData
				|| state.taskType == TaskType.k_nGetNextPage
				|| state.taskType == TaskType.k_nGetNextPageViaSend)
				&& !continueBusy) {
			wantBusy = true;
		}

		resetDialog(wantBusy);
	}

	/**
	 * Listener for dialog cancels, whether from the back key or from dialog.cancel. The cancel
	 * proceeds only when the API is missing or allows it and the task is cancellable; otherwise
	 * the refusal is recorded and the title-bar spinner is shown.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		final MobileTogetherCoreAPI oApi = getApi();

		if ((oApi == null || oApi.isCancelAllowed()) && isCancellable()) {
			cancelTask(false);
		} else {
			MobileTogetherActivityBase.LogW("MobileTogether",
					"ignore onCancel (not allowed)");
			cancelDenied = true;

			state.activity.my_setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Runs on the UI thread before doInBackground. Non-blocking tasks show the title-bar spinner,
	 * except in never-access mode.
	 */
	@Override
	public void onPreExecute() {
		if (!isBlockingTask() && !isServerAccessModeNever()) {
			state.activity.my_setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Re-links a running task to a new activity and rebuilds the dialog, showing it at once. If an
	 * activity is still attached it logs an error but replaces it anyway.
	 */
	void attachActivity(MobileTogetherActivityBase activity) {
		if (state.activity != null) {
			MobileTogetherActivityBase
					.LogE("MobileTogetherAsyncTask", "m_Activity already set!");
		}
		state.activity = activity;
		showProgressDialog(true);
	}

	/**
	 * Only contacts and calendar tasks work without a server.
	 */
	boolean isServerTask() {
		switch (state.taskType) {
		case k_nReadContacts:
		case k_nReadWriteCalendar:
			return false;
		default:
			return true;
		}
	}

	/**
	 * AsyncTask results travel as Long arrays, and these helpers convert in both directions. A
	 * null array stays null.
	 */
	long[] toLongPrimitives(Long[] wrapped) {
		if (wrapped == null)
			return null;
		long[] r = new long[wrapped.length];
		for (int i = 0; i < wrapped.length; i++) {
			r[i] = wrapped[i];
		}
		return r;
	}

	Long[] wrapLongs(long[] primitives) {
		if (primitives == null)
			return null;
		Long[] r = new Long[primitives.length];
		for (int i = 0; i < primitives.length; i++) {
			r[i] = primitives[i];
		}
		return r;
	}

	/**
	 * An empty array unwraps to 0; this helper and the two below all read only the first element.
	 */
	long unwrapLong(Long[] lengthParams) {
		return lengthParams.length > 0 ? lengthParams[0] : 0;
	}

	Long[] wrapLong(long count) {
		return new Long[] { count };
	}

	int unwrapInt(Long[] lengthParams) {
		// intValue keeps the low 32 bits: 4294967297 unwraps to 1.
		return lengthParams.length > 0 ? lengthParams[0].intValue() : 0;
	}

	Long[] wrapInt(int count) {
		return wrapLong(count);
	}

	boolean unwrapBoolean(Long[] lengthParams) {
		// Only exactly 1 counts as true, so 2 unwraps to false.
		return lengthParams.length > 0 ? lengthParams[0] == 1 : false;
	}

	Long[] wrapBoolean(boolean b) {
		return wrapLong(b ? 1 : 0);
	}

	/**
	 * Null for non-blocking tasks, so dismiss calls do nothing for them.
	 */
	private ProgressDialog progressDialog = null;

	final int delay = 0;

	private Handler handler = null;
	private Runnable showDialogRunnable = null;
	/**
	 * Set by startTask before showProgressDialog reads it; attachActivity reuses the last value.
	 */
	private String message = null;

	/**
	 * Builds a spinner dialog only for blocking tasks and otherwise clears progressDialog.
	 * busyReset true shows the dialog immediately.
	 */
	void showProgressDialog(boolean busyReset) {
		if (isBlockingTask() && state != null) {
			progressDialog = new CancellableProgressDialog(state.activity);
			{

				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				final MobileTogetherCoreAPI oApi = getApi();

				boolean showCancelButton = true;

				// The cancel button is left off when the API forbids user cancellation.
				if (oApi != null && !oApi.isUserCancelAllowed())
					showCancelButton = false;

				if (showCancelButton) {
					progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
							state.activity.getText(android.R.string.cancel),
							new Dialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (state != null && state.activity != null) {

										final MobileTogetherCoreAPI oApi = getApi();

										// && binds tighter than ||, so a non-cancellable task
										// refuses the cancel even when there is no API.
										if (oApi != null && !oApi.isCancelAllowed() || !isCancellable()) {
											MobileTogetherActivityBase.LogW(
													"MobileTogether",
													"ignore onCancel (not allowed)");
											cancelDenied = true;

											state.activity
													.my_setProgressBarIndeterminateVisibility(true);
											return;
										}
									}
									// dialog.cancel also fires the OnCancelListener set below,
									// which is this task's onCancel.
									dialog.cancel();
									cancelTask(false);
								}
							});
				}

				if (message != null) {
					progressDialog.setMessage(message);
				}

				progressDialog.setIndeterminate(true);
				// Touches outside the dialog do not cancel it; the back key still reaches onCancel
				// through CancellableProgressDialog.
				progressDialog.setOnCancelListener(this);
				progressDialog.setCanceledOnTouchOutside(false);

				if (busyReset)
					progressDialog.show();
			}
		} else {
			progressDialog = null;
		}
	}

	/**
	 * Shows the activity's last error box only when hasRecoverableError holds, and reports whether
	 * it did.
	 */
	boolean showLastErrorIfAny() {
		if (hasRecoverableError()) {
			state.activity.showLastErrorMessageBox();
			return true;
		}
		return false;
	}

	/**
	 * Worker thread. Without an activity or an API it logs and returns false wrapped as a single
	 * 0.
	 */
	@Override
	public Long[] doInBackground(ProgressDialog... dialogs) {
		if (state.activity == null) {
			Log.e("MobileTogetherAsyncTask", "doInBackground: activity is null");
			return wrapBoolean(false);
		}

		if (getApi() == null) {
			Log.e("MobileTogetherAsyncTask", "doInBackground: API is null");
			return wrapBoolean(false);
		}

		return runTask(dialogs);
	}

	/**
	 * Each branch returns its API result packed in a Long array. Types that leave the switch, such
	 * as contacts, calendar or unlisted ones, return a single 0.
	 */
	private Long[] runTask(ProgressDialog... dialogs) {
		final MobileTogetherCoreAPI oApi = getApi();

		switch (state.taskType) {

		case k_nGetFirstPage: {

			boolean isCloud = MobileTogetherAppBase.GetInstance().IsCloudApp();

			// In the cloud app, design files are fetched first when the server entry asks for it.
			// A negative count keeps the task cancellable throughout; otherwise cancelling is
			// blocked while FetchDesignInfo stores them.
			if (isCloud) {

				AppSettings.ServerEntry serverEntry = AppSettings
						.getInstance().findServerByName(state.serverName);

				if (serverEntry != null && serverEntry.mustFetchDesignFiles) {
					long designCount = oApi.availableDesignFilePathCount(state.activity,
							serverEntry, state.onFinished, false);

					if (designCount >= 0) {
						setCancellable(false);
					}
					if (state.activity != null) {
						state.activity
								.FetchDesignInfo(designCount);
					}

					setCancellable(true);
				}
			}

			// Retries the set-up only if the constructor left the API uninitialized.
			if (!oApi.isInitialized()) {
				oApi.initializeApi(state.activity, state.designPath,
						state.extraParams, state.clearRuns, state.designFilter, state.onFinished);

				RunningSolutionRegistry.getInstance().
						register(oApi.m_workflowKey, new RunningSolutionInfo(state.serverName, ""));
			}

			// Returns the first page count. When initialization still failed the result is 0,
			// which onPostExecute treats as a failure.
			if (oApi.isInitialized()) {
				int pageLimit = state.getPageLimit();

				// successfully set-up core API, get next pages
				return wrapLong(oApi.getFirstPageCount(pageLimit,
						state.clearRuns, state.pushTag));
			}

			return wrapInt(0);
		}

		case k_nGetNextPage:
			return wrapLong(oApi.getNextPageCount(state.downloadId));

		case k_nGetNextPageViaSend:
			return wrapLong(oApi.getNextPageCountViaSubmit());

		case k_nGetNextSubnavigationPageInstanceData:
			return wrapLong(oApi.getNextSubpageInstanceData());

		case k_nCloseSubpage:
			// closeSubpage returns an array, which is wrapped element by element.
			return wrapLongs(oApi.closeSubpage());

		case k_nSaveAndExitWorkflow:
			return wrapLong(oApi.getSaveAndExitWorkflow());

		case k_nSubmitAndExitWorkflow:
			return wrapLong(oApi.getSubmitAndExitWorkflow());

		case k_nGetAvailableDesignFilePathAndDesc_OnStartup:
		case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
			case k_nGetAvailableDesignFilePathAndDesc: {
				final AppSettings.ServerEntry serverEntry = AppSettings
						.getInstance().findServerByName(
								state.serverName);

				int timeout = serverEntry.getClientTimeout();

				String requestedServerId = serverEntry.getServerId();
				long designCount = 0;
				// At most two requests: the first asks for the static list. A second one with the
				// dynamic list is sent only when the client timeout dropped below its earlier
				// value, or the API reports a server ID other than the stored one. Example: stored
				// timeout 30 and ID A; if after the first call the timeout is still 30 and the API
				// reports A, the loop stops.
				for (int i = 0; i < 2; i++) {
					boolean requestDynamicList = i > 0;

					designCount = oApi.availableDesignFilePathCount(
							state.activity, serverEntry, state.onFinished, requestDynamicList);

					if (designCount >= 0) {
						setCancellable(false);
					}

					if (state.activity != null) {
						state.activity
								.FetchDesignInfo(
										designCount);
					}

					// retry once with a dynamic list if the timeout or the
					// server id changed
					if (requestDynamicList
							|| serverEntry.getClientTimeout() >= timeout
							&& (requestedServerId == null ||
									requestedServerId.equals(oApi.GetServerID()))) {
						break;
					}

				}

				return wrapLong(designCount);
			}

		case k_nGetLoginProviders: {
			return wrapLong(oApi.loginProviderCount(true,
					AppSettings.getInstance()
							.findServerByName(state.serverName)));
		}

		case k_nReturnLicense: {
			AppSettings.ServerEntry serverEntry = AppSettings
					.getInstance()
					.findServerByName(state.serverName);

			return wrapBoolean(oApi.returnLicense(state.activity,
					serverEntry, state.onFinished));
		}

		case k_nChangePassword: {
			AppSettings.ServerEntry serverEntry = AppSettings
					.getInstance()
					.findServerByName(state.serverName);

			return wrapBoolean(oApi.changePassword(serverEntry,
					state.oldPassword, state.newPassword));
		}

		case k_nHandleActions: {
			return wrapLongs(oApi.handleActions());
		}

		case k_nSetOrientationChangeMainPage:
		case k_nSetOrientationChangeSubPage:
		case k_nUpdateChartsOrImages: {
			return wrapLongs(oApi
					.updateChartsOrImages(state.resultLongs));
		}

		// success is set false when the server answers with an error or an exception occurs.
		// onPostExecute reports the outcome through state.errorMessage, which stays null on
		// success.
		case k_nDownloadFile: {
			HttpURLConnection httpConn = null;
			FileOutputStream outputStream = null;
			InputStream inputStream = null;
			URL url = null;
			boolean success = true;

			try {
				String scheme = Uri.parse(state.sourceUrl).getScheme();
				// A missing scheme (a plain path) or a file scheme copies the file through
				// channels; anything else goes over HttpURLConnection.
				if (scheme == null || scheme.startsWith("file")) {
					FileInputStream fileInput = new FileInputStream(state.sourceUrl);
					FileOutputStream fileOutput = new FileOutputStream(state.targetPath);
					FileChannel inChannel = fileInput.getChannel();
					FileChannel outChannel = fileOutput.getChannel();
					inChannel.transferTo(0, inChannel.size(), outChannel);
					fileInput.close();
					fileOutput.close();
				} else {
					url = new URL(state.sourceUrl);

					// open the connection ourselves so that redirects are followed
					httpConn = (HttpURLConnection) url.openConnection();
					// pass user credentials from the URL as Basic authentication
					if (url.getUserInfo() != null) {
						httpConn.setRequestProperty("Authorization", "Basic " + 
							Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
					};
					httpConn.connect();

					int responseCode = httpConn.getResponseCode();
					String newLocation;

					// One redirect hop is followed by hand for 302, 301 and 303. If the new
					// location redirects again, that code is not 200 and the error branch below
					// runs.
					if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
						responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
						responseCode == HttpURLConnection.HTTP_SEE_OTHER)
					{
						newLocation = httpConn.getHeaderField("Location");
						if (newLocation != null) {
							httpConn.disconnect();
							url = new URL(newLocation);
							httpConn = (HttpURLConnection) url.openConnection();
							// use the credentials of the redirected url
							if (url.getUserInfo() != null) {
								httpConn.setRequestProperty("Authorization", "Basic " + 
									Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
							};

							// Connect again to the new site
							httpConn.connect();
							responseCode = httpConn.getResponseCode();
						}
					}

					// Fills the {url}, {error} and {reason} placeholders. The credentials are
					// removed right after the URL is inserted, before the other parts are added.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						success = false;
						state.errorMessage = state.activity
								.getString(R.string.mobcore_ErrorDownloadingFile);
						state.errorMessage = state.errorMessage.replace("{url}",
								state.sourceUrl);
						state.errorMessage = redactUserInfo(state.errorMessage, null);
						state.errorMessage = state.errorMessage.replace(
								"{error}", String.valueOf(responseCode));
						if (httpConn.getResponseMessage() != null) {
							state.errorMessage = state.errorMessage.replace(
									"{reason}", httpConn.getResponseMessage());
						} else {
							state.errorMessage = state.errorMessage.replace(
									"{reason}", "Unknown connection error");
						}
					} else {
						inputStream = httpConn.getInputStream();

						outputStream = new FileOutputStream(state.targetPath);

						int bytesRead = -1;
						// Checks for cancellation between chunks. On cancel it closes both
						// streams, deletes the partial file and returns null, which onCancelled
						// receives.
						while ((bytesRead = inputStream.read(readBuffer)) != -1) {

							if (isCancelled()) {
								inputStream.close();
								outputStream.close();
								File f = new File(state.targetPath);
								f.delete();
								return null;
							}
							outputStream.write(readBuffer, 0, bytesRead);
						}
					}
				}
			} catch (Exception e) {
				success = false;
				state.errorMessage = state.activity
						.getString(R.string.error_downloading_file);
				state.errorMessage = state.errorMessage.replace("{url}",
						state.sourceUrl);
				state.errorMessage = redactUserInfo(state.errorMessage, null);
				if (e.getLocalizedMessage() != null) {
					state.errorMessage += "\n" + e.getLocalizedMessage();
				} else {
					state.errorMessage += "\nUnknown connection error";
				}
			} finally {
				// Closes the HTTP streams and connection; the file-copy branch closes its own
				// streams inside the try.
				try {
					if (outputStream != null)
						outputStream.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException ex) {
				}

				if (httpConn != null) {
					httpConn.disconnect();
				}
			}

			return wrapBoolean(success);
		}

		case k_nSendPlaybackResultsToServer: {
			boolean bSuccess = oApi.sendPlaybackResultsToServer();
			return wrapBoolean(bSuccess);
		}

			case k_nSendInfosetToEmbeddedServer: {
				boolean bSuccess = oApi.sendInfosetsToEmbeddedServer();
				return wrapBoolean(bSuccess);
			}

		case k_nReadContacts: {
			// Contacts and calendar work also runs on the worker thread and yields a single 0.
			state.contacts.loadContacts(state.activity);
		}

			break;

		case k_nReadWriteCalendar: {
			state.calendar
					.execute(state.activity);
		}

			break;

		case k_nSendPushNotificationToken: {
			boolean bSuccess = oApi.sendPushNotificationTokenToServer();
			return wrapBoolean(bSuccess);
		}

		default:
			break;
		}

		return wrapInt(0);
	}

	@Override
	protected void onCancelled() {
	}

	/**
	 * Runs on the UI thread in place of onPostExecute after a cancel. result is whatever
	 * doInBackground returned, possibly null.
	 */
	@Override
	protected void onCancelled(Long[] result) {
		super.onCancelled(result);

		if (state != null && state.activity != null) {

			switch (state.taskType) {

			case k_nHandleActions: {
				long[] aryActions = toLongPrimitives(result);
				if (aryActions != null) {
					int nOffset = 0;

					// longer action arrays: reset the flag before the last entry
					int nSaveActionLocationInArray = 10;
					int nArraySize = aryActions.length;

					if (((nArraySize > nSaveActionLocationInArray) && (aryActions[nArraySize-2] == 1)))
						aryActions[nArraySize-2] = 0;

					state.activity.OnAfterAsyncTaskFinished(
							this, false);

					state.activity.OnAfterHandleActions(aryActions,
							nOffset, state.keepOpen);
				}
			}
				break;

			case k_nGetNextPage:
			case k_nGetNextPageViaSend:
			// Page tasks that end with an API error still go through onPostExecute, so the usual
			// failure handling runs.
			case k_nGetNextSubnavigationPageInstanceData: {
				if (getApi().hasLastError()) {
					onPostExecute(result);
				}
			}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Returns true when the task is cancelled so the caller can stop. Progress is published as the
	 * partial flag (1 or 0), the position and the maximum.
	 */
	boolean reportProgress(boolean bPartial, int nPos, int nMax) {
		if (isCancelled())
			return true;

		publishProgress(bPartial ? 1 : 0, nPos, nMax);

		return isCancelled();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		final int partial = progress[0];
		final int position = progress[1];
		final int max = progress[2];
	}

	/**
	 * UI thread. Without an activity or an API it only resets the task. Otherwise it reports
	 * pending design updates, handles the result by type, then dismisses the dialog, informs the
	 * activity, refreshes the options menu, stores a newly reported server ID, nudges playback,
	 * and calls finishTask.
	 */
	@Override
	public void onPostExecute(Long[] result) {
		if (state.activity == null) {
			Log.e("MobileTogetherAsyncTask", "onPostExecute: activity is null");

			MobileTogetherActivityBase.ResetTask(this);
			return;
		}

		MobileTogetherCoreAPI oApi = getApi();
		if (oApi == null) {
			Log.e("MobileTogetherAsyncTask",
					"onPostExecute: oApi is null");

			MobileTogetherActivityBase.ResetTask(this);
			return;
		}

		// optional task: inform main activity even if the task failed.
		int iRecordCount = oApi.getAvailableDesignFileUpdateCount();
		if (iRecordCount > 0) {
			state.activity.OnAfterAsyncTaskGetDesignFileUpdate(iRecordCount);
		}

		// Turns off the title-bar spinner shown for non-blocking tasks or after a refused cancel.
		if (cancelDenied || !isBlockingTask()) {
			state.activity.my_setProgressBarIndeterminateVisibility(false);
		}

		// taskDone is passed to OnAfterAsyncTaskFinished, and branches that open a page or an
		// activity set it false. hasSuccessfulResults and launchApplet decide the playback nudge
		// at the end.
		boolean taskDone = true;
		boolean hasSuccessfulResults = false;
		boolean launchApplet = false;
		switch (state.taskType) {
		case k_nGetFirstPage: {

			int nextPageCount = unwrapInt(result);

			// A positive page count starts the working activity for the new workflow.
			if (nextPageCount > 0) {

				MobileTogetherActivityBase.CheckRunninWorkflowHandling(state.activity, state.displayMode);

				MobileTogetherWorkingActivity.resetRunningState();
				// The new solution's UI state, which the working activity looks up by its key.
				WorkflowManager.getInstance().addWorkflow(getApi().getWorkflowKey(), new WorkflowState(state.serverName, ""));
					// When clearRuns is false, recorded playback test runs are cleared and any
					// running playback is aborted.
					if (!state.clearRuns) {
						oApi.ClearPlaybackTestRuns();
						oApi.abortPlayback();
					}

					Intent intent = new Intent(state.activity,
							MobileTogetherWorkingActivity.class);
					intent.putExtra("GetNextPageCount", nextPageCount);
					intent.putExtra("ActionsToHandle",
							oApi.instanceDataChanges());
					intent.putExtra("IsStandalone", state.hasPendingDesign());
					intent.putExtra("IsShortcutStart", isStartupSplashScreen()
							|| state.shortcutStart);
					intent.putExtra("WorkflowKey", getApi().getWorkflowKey());
					intent.putExtra("ServerName", state.serverName);
					intent.putExtra("DesignPath", state.designPath);
					intent.putExtra("MustPushNotifications", state.extraParams != null);
					intent.putExtra("StartNotResume", true);

					// The error box is shown on the current activity. The ShowLastError extra is
					// added only when the main activity exists.
					boolean errorToShow = showLastErrorIfAny();

					MobileTogetherActivity mainActivity = MobileTogetherActivity
							.GetCreatedActivity();

					if (mainActivity != null) {
						mainActivity.StoreRecreationBundle();
						if (errorToShow) {
							intent.putExtra("ShowLastError", true);
						}
					}

					// From the splash screen or in the cloud app, the working activity starts in a
					// new task that clears the back stack, and the current activity finishes.
					if (isStartupSplashScreen()
							|| MobileTogetherAppBase.GetInstance().IsCloudApp()) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						state.activity.startActivity(intent);
						state.activity.finish();
					} else {
						state.activity.startActivity(intent);
					}

					if (mainActivity != null && isStartupSplashScreen()) {

						// remove previous activity
						mainActivity.finish();
					}

					taskDone = false;

			} else {
				// On failure with last error type 9, the stored file data for this design path is
				// cleared on the server entry.
				if (oApi.getLastErrorType() == 9) {

					// drop the design file of this server entry
					AppSettings.ServerEntry serverEntry = state.findDesignInfo();
					if (serverEntry != null) {
						serverEntry.setFileData(
								state.designPath, null);
					}
				}

				long nPendingActions[] = oApi
						.instanceDataChanges();

				// The activity's workflow key is swapped for the API's key so
				// OnAfterAsyncTaskFailed sees this workflow, and it is restored afterwards.
				long workflowKey = state.activity.m_nWorkflowKey;
				state.activity.m_nWorkflowKey = oApi.m_workflowKey;
				state.activity.OnAfterAsyncTaskFailed(nPendingActions,
						state.taskType);
				state.activity.m_nWorkflowKey = workflowKey;

				if (state.activity instanceof MobileTogetherSplashScreenActivity)
					MobileTogetherWorkingActivity.resetRunningState();

				oApi.unInitialize();
			}
		}

			break;

			case k_nGetAvailableDesignFilePathAndDesc:
			case k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode:
			case k_nGetAvailableDesignFilePathAndDesc_OnStartup: {

				// Stores this task's state on the activity when the activity reports a
				// password-dialog error.
				if (state.activity != null) {
					if (state.activity.IsLastErrorToShowPasswordDialog()) {
						state.activity.m_TaskSettingsSafe = state;
					}
				}

				// The task is reset before the activity callback runs.
				MobileTogetherActivityBase.ResetTask(this);

				int numberOfDesigns = unwrapInt(result);

				state.activity.OnAfterAsyncTaskGetAvailableDesignFilePathAndDescription(
						numberOfDesigns,
						state.taskType == TaskType.k_nGetAvailableDesignFilePathAndDesc_OnAutomatedTestBatchMode
				);
				break;
			}
			case k_nGetLoginProviders: {
				int numberOfLoginProviders = unwrapInt(result);

				state.activity.OnAfterAsyncTaskGetLoginProviders(
						numberOfLoginProviders);
				break;
			}
			case k_nChangePassword: {
				boolean changed = unwrapBoolean(result);

				AppSettings.ServerEntry serverEntry = AppSettings
						.getInstance().findServerByName(state.serverName);
				state.activity.OnAfterAsyncTaskChangedPassword(
						changed, serverEntry,
						state.newPassword);

				break;
			}
			case k_nReturnLicense: {
				boolean returned = unwrapBoolean(result);

				state.activity.OnAfterAsyncTaskReturnedLicense(returned);
				break;
			}
			case k_nHandleActions: {
				long[] aryActions = null;
				// Successful means the API returned an array with at least one entry.
				hasSuccessfulResults = (aryActions = toLongPrimitives(result)) != null
						&& aryActions.length > 0;
				if (hasSuccessfulResults) {
					if (aryActions[0] != 0) {
						if (state.activity.IsLastErrorToShowPasswordDialog()) {
							state.activity.m_TaskSettingsSafe = state;
						}
					}
				}
				// taskDone is true only when the API returned no array at all.
				taskDone = aryActions == null;
				state.activity.OnAfterAsyncTaskFinished(
						this, false);
				state.activity.OnAfterHandleActions(aryActions,
						state.actionFlags, state.keepOpen);
				launchApplet = true;
				break;
			}
			case k_nGetNextPage:
			case k_nGetNextPageViaSend: {
				int nLength = unwrapInt(result);
				if (nLength > 0) {

					final MobileTogetherWorkingActivity w = (MobileTogetherWorkingActivity) this.state.activity;
					final long[] actions = getApi().instanceDataChanges();
					final boolean isMainPage = getApi()
							.currentPageMainPage()
							&& ((MobileTogetherWorkingActivity) state.activity)
							.isMainPageDisplayed();
					hasSuccessfulResults = actions != null
							&& actions.length > 0;

					// The page is shown from a runnable posted to the window's view queue, so it
					// runs after this method returns; the actions and isMainPage values are
					// captured beforehand.
					w.getWindow().getDecorView().getRootView().post(new Runnable() {
						@Override
						public void run() {
							if (actions == null && w.nextPagePending) {
								w.nextPagePending = false;
							}
							w.displayNextPage(actions, isMainPage);
						}
					});

					showLastErrorIfAny();

					launchApplet = true;
					taskDone = false;

				} else {
					long nPendingActions[] = oApi
							.instanceDataChanges();
					state.activity.OnAfterAsyncTaskFailed(nPendingActions,
							state.taskType);
				}
			}
			break;
			case k_nGetNextSubnavigationPageInstanceData: {
				long result_key = unwrapLong(result);
				// A nonzero key means a subpage was opened; 0 takes the failure path.
				if (result_key != 0) {

					final MobileTogetherWorkingActivity parentActivity = ((MobileTogetherWorkingActivity) state.activity);
					parentActivity.prepareSubnavigation();

					long[] aryActions = oApi
							.instanceDataChanges();
					hasSuccessfulResults = aryActions != null
							&& aryActions.length > 0;

					MobileTogetherActivityBase.ResetTask(this);
					launchApplet = true;
					taskDone = false;

					// The subpage is shown inline only when it is not a modal dialog and no cached
					// subnavigation page exists. Otherwise a sub activity starts, using cached
					// sizes when not modal and cached, or sizes from the API when modal.
					boolean useCachedSize = !oApi.subpageAsModalDialog()
							&& parentActivity.hasCachedSubnavigationPage();

					if (!oApi.subpageAsModalDialog() && !useCachedSize) {
						parentActivity.displaySubnavigationPage(aryActions);
						showLastErrorIfAny();
					} else {
						// The four sizes are portrait width and height and landscape width and
						// height. The API's first argument picks portrait and its second picks
						// width.
						int nWidth = useCachedSize ? parentActivity.subActivityWidth
								: oApi.subpageAsModalDialogWidthOrHeight(
										true, true);
						int nHeight = useCachedSize ? parentActivity.subActivityHeight
								: oApi.subpageAsModalDialogWidthOrHeight(
										true, false);
						int nWidthLS = useCachedSize ? parentActivity.subActivityLandscapeWidth
								: oApi.subpageAsModalDialogWidthOrHeight(
										false, true);
						int nHeightLS = useCachedSize ? parentActivity.subActivityLandscapeHeight
								: oApi.subpageAsModalDialogWidthOrHeight(
										false, false);

						if (state.activity instanceof MobileTogetherWorkingActivity) {
							((MobileTogetherWorkingActivity) state.activity)
									.setSubActivityStarting(true);
						}

						Intent subIntent = new Intent(state.activity,
								MobileTogetherWorkingSubActivity.class);
						subIntent.putExtra("StartSubnavigation", result_key);
						subIntent.putExtra("ActionsToHandle", aryActions);
						subIntent.putExtra("WorkflowKey",
								state.activity.m_nWorkflowKey);
						subIntent.putExtra("ServerName", state.serverName);
						subIntent.putExtra("DesignPath", state.designPath);
						subIntent.putExtra("Width", nWidth);
						subIntent.putExtra("Height", nHeight);
						subIntent.putExtra("LandscapeWidth", nWidthLS);
						subIntent.putExtra("LandscapeHeight", nHeightLS);

						if (hasRecoverableError()) {
							subIntent.putExtra("ShowLastError", true);
						}

						// Any dialog still open on the parent is dismissed before the sub activity
						// starts.
						Dialog dialog = parentActivity.currentDialog;
						if (dialog != null) {
							dialog.dismiss();
							parentActivity.currentDialog = null;
						}

						// The parent waits for the sub activity's result under
						// ACTIVITY_START_SUBPAGE; launchApplet is cleared so no playback nudge
						// follows.
						parentActivity.awaitingChanges = true;
						parentActivity.startActivityForResult(subIntent, MobileTogetherActivityBase.ACTIVITY_START_SUBPAGE);
						launchApplet = false;
					}

					break;
				} else {
					long nPendingActions[] = oApi
							.instanceDataChanges();
					state.activity.OnAfterAsyncTaskFailed(nPendingActions,
							state.taskType);
				}
			}
			break;
					case k_nSendInfosetToEmbeddedServer: {
						boolean sent = unwrapBoolean(result);

						state.activity
								.OnAfterAsyncTaskSendInfosetToEmbeddedServer(sent);
						break;
					}
					
					case k_nSendPlaybackResultsToServer: {

						boolean sent = unwrapBoolean(result);
						
						state.activity
								.OnAfterAsyncTaskSendPlaybackResultToServer(sent);

						// Keeps taskDone false, so the OnAfterAsyncTaskFinished call below passes
						// false.
						taskDone = false;
						break;
					 }
						
					case k_nSendPushNotificationToken: {
						
						boolean sent = unwrapBoolean(result);
						
						state.activity
								.OnAfterAsyncTaskSendPushNotificationToken(sent);
						
						break;
						
					}

					case k_nReadContacts: {

						state.activity
								.OnAfterAsyncTaskFinished(
										this, false);
						state.activity.OnAfterReadContacts();
						break;
					}
					case k_nReadWriteCalendar: {

						state.activity
								.OnAfterAsyncTaskFinished(
										this, false);
						state.activity.OnAfterReadCalendar();
						break;
					}
					case k_nUpdateChartsOrImages:
					case k_nSetOrientationChangeMainPage:
					case k_nSetOrientationChangeSubPage: {
						long[] aryActions = null;
						boolean clearAfter = false;

						hasSuccessfulResults = (aryActions = toLongPrimitives(result)) != null
								&& aryActions.length > 0;
						// When the keys equal the working activity's changedInstanceIds, null is
						// passed instead of the keys.
						if (state.activity instanceof MobileTogetherWorkingActivity)
							clearAfter = Arrays
									.equals(
											state.resultLongs,
											((MobileTogetherWorkingActivity) state.activity).changedInstanceIds);

						state.activity.OnAfterAsyncTaskFinished(
								this, false);
						state.activity.OnAfterAsyncTaskUpdateChartsOrImages(
								aryActions, clearAfter ? null : state.resultLongs);
						launchApplet = true;
						break;
					}
					case k_nDownloadFile: {
						MobileTogetherActivityBase.ResetTask(this);
						// errorMessage is null after a successful download.
						state.activity.OnAfterAsyncTaskFileDownloaded(
								state.errorMessage, state.overwrite,
								state.downloadId);
						break;
					}
					case k_nSubmitAndExitWorkflow:
					case k_nSaveAndExitWorkflow: {
						long exitResult = unwrapLong(result);
						long[] aryActions = oApi.instanceDataChanges();
						state.activity.OnAfterSubmitAndExitWorkflow(exitResult, aryActions);
						break;
					}
					case k_nCloseSubpage: {
						long[] aryActions = toLongPrimitives(result);
						hasSuccessfulResults = aryActions != null
								&& aryActions.length > 0;

						MobileTogetherActivityBase.ResetTask(this);
						state.activity.OnAfterCloseSubpage(aryActions);
						launchApplet = true;
						taskDone = false;
						break;
					}
					default:
						break;
			}

						Dialog dialog = progressDialog;
						{
							if (dialog != null) {
								dialog.dismiss();
							}
						}

						// The listed types are notified here only when taskDone is true, while
						// every other type always is. Example: k_nCloseSubpage sets taskDone false
						// and is skipped, whereas k_nGetLoginProviders is always notified.
						if (state.taskType != TaskType.k_nHandleActions
								&& state.taskType != TaskType.k_nGetNextSubnavigationPageInstanceData
								&& state.taskType != TaskType.k_nCloseSubpage
								&& state.taskType != TaskType.k_nSetOrientationChangeMainPage
								&& state.taskType != TaskType.k_nSetOrientationChangeSubPage
								&& state.taskType != TaskType.k_nUpdateChartsOrImages
								|| taskDone)
							state.activity
									.OnAfterAsyncTaskFinished(
											this, taskDone);

						if (state.taskType != TaskType.k_nHandleActions) {
							state.activity
									.myInvalidateOptionsMenu();
						}

						// save the settings if the server entry matches the reported server id
						String serverId = oApi.GetServerID();
						if (serverId != null && !serverId.isEmpty()) {
							AppSettings settings = AppSettings.getInstance();
							AppSettings.ServerEntry serverEntry = settings.findServerByName(state.serverName);
							if (serverEntry != null && serverEntry.setServerId(serverId)) {
								settings.saveSettings(false);
							}
						}


						// When a page-related task produced no actions, the current working
						// activity is refreshed so playback continues, but only if it is not
						// suspended and playback data is available.
						if (launchApplet && !hasSuccessfulResults) {

							MobileTogetherWorkingActivity workingActivity = MobileTogetherWorkingActivity
									.getCurrentInstance();
							if (workingActivity != null
									&& !workingActivity.isSuspended()) {
								if (workingActivity.GetApi()
										.playbackDataAvailable()) {
									// the refresh posts the next playback step
									workingActivity.refreshIfReady();
								}
							}
						}

						// Must run last: it clears state.activity, which every step above reads.
						finishTask();
					}

	/**
	 * An error counts as recoverable when the API has a last error of type 2 or higher and the
	 * task is not cancelled.
	 */
	boolean hasRecoverableError() {
		final MobileTogetherCoreAPI oApi = getApi();

		return oApi != null && oApi.hasLastError() && oApi.getLastErrorType() >= 2 && !isCancelled();
	}

	/**
	 * Prefers the task's own API, which only first-page tasks have, and falls back to the
	 * activity's API. It returns null when neither exists, for example after finishTask cleared
	 * the activity.
	 */
	MobileTogetherCoreAPI getApi() {
		MobileTogetherCoreAPI oApi = null;

		if (state != null)
			oApi = state.api;

		if (oApi == null) {
			final MobileTogetherActivityBase activity = state != null ? state.activity
					: null;

			oApi = activity != null ? activity.GetApi() : null;
		}

		return oApi;
	}

	/**
	 * Without an API it logs and answers false, which lets isBlockingTask go on to its general
	 * checks.
	 */
	public boolean isServerAccessModeNever() {
		if (getApi() != null) {
			return getApi().isServerAccessModeNever();
		}

		Log.e("MobileTogetherAsyncTask", "IsServerAccessModeNever cannot be accessed");
		return false;
	}

	// removes the user credentials of the url from the message
	String redactUserInfo(String message, URL url) {
		if (url == null && state.sourceUrl != null) {
			try {
				url = new URL(state.sourceUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		if (url != null && url.getUserInfo() != null) {
			return message.replace("://" + url.getUserInfo() + "@", "://");
		}
		return message;
	}

	/**
	 * Lets the back key cancel the dialog only under the same rule as onCancel.
	 * super.onBackPressed cancels the dialog, which then fires onCancel.
	 */
	class CancellableProgressDialog extends ProgressDialog {
		public CancellableProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			final MobileTogetherCoreAPI oApi = getApi();

			if ((oApi == null || oApi.isCancelAllowed()) && isCancellable()) {
				super.onBackPressed();
			} else {
				MobileTogetherActivityBase.LogW("MobileTogether",
						"IGNORE onBackPressed (not allowed)");
			}
		}
	}
}
