/*
 * Gives the rest of the program static entry points for UI, network, device, crypto and image
 * services. Many of them look up the working activity, the splash screen activity or the created
 * activity and forward the call, returning a fallback value when none is found. Several results
 * come back as Object arrays: slot 0 holds an error message or null, and the later slots hold the
 * data, so callers check slot 0 first. Shared static state includes the created activity, the last
 * loaded design path, a latch that holds a caller until the UI thread finishes progress handling,
 * and a flag that stops MakeHttpRequest from starting a portal-login check while one is already
 * running.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;

import com.jalnolix.mobiletogether.R;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract activity on top of MobileTogetherActivityBase. Its instance methods handle creation and
 * recreation bundles, and its static methods act as a service hub that needs no activity
 * reference.
 */
public abstract class MobileTogetherActivity extends MobileTogetherActivityBase
{
	/**
	 * Last place EnsureWebSocket looks for an API object; while it is null, IsCreated returns
	 * false.
	 */
	protected static MobileTogetherActivity s_m_oCreatedActivity = null;
	protected static Bundle s_m_oRecreationBundle = null;

	/**
	 * Returns null at this level; it is protected so a subclass can supply the bundle it kept for
	 * recreation.
	 */
	protected Bundle GetRecreationBundle()
	{
		return null;
	}

	/**
	 * Left empty so a subclass with nothing to keep does not store a bundle.
	 */
	@Override
	protected void StoreRecreationBundle()
	{
	}

	@Override
	public void onCreate(final Bundle p_oSavedInstanceState)
	{
		LogD("MobileTogetherActivity", "onCreate");

		// Passes true only when the activity is rebuilt from saved state and
		// isMobileTogetherWorkingThemeColorActivity returns false, so a first launch always passes
		// false. The check runs before super.onCreate.
		checkSystemDefaultTheme(p_oSavedInstanceState != null && !isMobileTogetherWorkingThemeColorActivity());

		super.onCreate(p_oSavedInstanceState);
	}

	/**
	 * Static, so the path is shared by every instance of this class and outlives any single
	 * activity.
	 */
	private static String m_sLastLoadedDesignFilePath;
	protected static boolean m_bRefreshDesignFileListOnResume = false;
	protected static boolean s_m_bRestartLastLoadedDesignFile = false;
	protected static boolean s_m_bOriginalSolutionStartedFromShortcut = false;

	public static MobileTogetherActivity GetCreatedActivity()
	{
		return s_m_oCreatedActivity;
	}
	static boolean IsCreated() { return s_m_oCreatedActivity != null; }

	protected static String GetLastLoadedDesignFilePath() { return m_sLastLoadedDesignFilePath; }
	protected static void SetLastLoadedDesignFilePath(String oFilePath) { m_sLastLoadedDesignFilePath = oFilePath; }
	protected static void SetRefreshDesignFileListOnResume(boolean bRefresh) { m_bRefreshDesignFileListOnResume = bRefresh; }
	static void SetIsOriginalSolutionStartedFromShortcut(boolean bStartedFromShortcut) { s_m_bOriginalSolutionStartedFromShortcut = bStartedFromShortcut; }

	/**
	 * Thin static forward, so callers without a working-activity reference can still convert a
	 * text size to pixels.
	 */
	public static int GetPixelsForTextSize(int p_nTextSize)
	{
		return MobileTogetherWorkingActivity.GetPixelsForTextSize(p_nTextSize);
	}

	/**
	 * Looper.prepare throws if the thread already has a looper, so it is called only when myLooper
	 * returns null.
	 */
	static void EnsureWebSocket(boolean p_bOpen, String p_oAssignmentName)
	{
		if (Looper.myLooper() == null)
		{
			Looper.prepare();
		}

		MobileTogetherCoreAPI oApi = null;

		// Search order: working activity first, then splash screen, then the created activity. If
		// none is found, the error is logged but updateWebSocket is still called, with a null API.
		if (MobileTogetherWorkingActivity.getInstance() != null)
			oApi = MobileTogetherWorkingActivity.getInstance().GetApi();
		else if (MobileTogetherSplashScreenActivity.getInstance() != null)
			oApi = MobileTogetherSplashScreenActivity.getInstance().GetApi();
		else if (IsCreated() && GetCreatedActivity() != null)
			oApi = GetCreatedActivity().GetApi();

		if (oApi == null)
			Log.e("MobileTogetherActivity", "EnsureWebSocket has no Api found");

		OkHttpClientHelper.updateWebSocket(p_bOpen, p_oAssignmentName, oApi);
	}

	static void SendAsyncProgressUpdate(String p_Data)
	{
		OkHttpClientHelper.sendWebSocketMessage(p_Data);
	}

	/**
	 * Latch that HandleProgressInstanceDataChanges waits on. A fresh one is made for each round,
	 * because a CountDownLatch cannot be reset once it reaches zero.
	 */
	static private CountDownLatch s_m_syncProgressInstanceDataChanges = null;
	static void SyncStartProgressInstanceDataChanges() { s_m_syncProgressInstanceDataChanges = new CountDownLatch(1); }
	/**
	 * Counts down only while the count is above zero, so calling this twice, or with no latch,
	 * does no harm. The API is told to stop even when there is no latch.
	 */
	static void SyncStopProgressInstanceDataChanges(MobileTogetherCoreAPI p_oApi)
	{
		if (s_m_syncProgressInstanceDataChanges != null && s_m_syncProgressInstanceDataChanges.getCount() > 0)
			s_m_syncProgressInstanceDataChanges.countDown();

		if (p_oApi != null)
			p_oApi.syncStopProgressInstanceDataChanges();
	}

	/**
	 * Does nothing without a working activity. Otherwise it posts the progress handling to the UI
	 * thread and blocks the calling thread until SyncStopProgressInstanceDataChanges releases the
	 * latch; if that never happens, this call does not return.
	 */
	static void HandleProgressInstanceDataChanges(final long[] p_pChanges)
	{
		if (MobileTogetherWorkingActivity.getInstance() != null)
		{
			// The latch is made before the Runnable is posted, so a stop that arrives at once
			// still finds it and counts it down.
			SyncStartProgressInstanceDataChanges();

			MobileTogetherWorkingActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GetApiWithoutWorkflow().OnBeforeProgressHandlingStarts();
					MobileTogetherWorkingActivity.getInstance().OnAfterHandleActions(p_pChanges, 0, false);
				}
			});

			try
			{
				if (s_m_syncProgressInstanceDataChanges != null)
					s_m_syncProgressInstanceDataChanges.await();

				// Cleared only after a normal wake-up. On interruption, the stack trace is printed
				// and the field keeps the old latch.
				s_m_syncProgressInstanceDataChanges = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the field into a local once, so the null check and the call use the same activity even
	 * if the field changes in between. Returns null when no layout calculation is running.
	 */
	static Object getRecalcMinSizes_WrapContentAutoSize(long[] pControlHandles, float p_fMaxAllowedAutoSize)
	{
		MobileTogetherWorkingActivity oCurrentCalculatingActivity = m_CurrentCalculatingActivity;
		if (oCurrentCalculatingActivity != null)
		{
			return oCurrentCalculatingActivity.getRecalcMinSizes_WrapContentAutoSize(pControlHandles, p_fMaxAllowedAutoSize);
		}
		return null;
	}

	/**
	 * Same single-read pattern as above; returns false when no activity is calculating.
	 */
	static boolean GetSizeForConstrainedWidth(long[] pSizeAndConstrainedWith)
	{
		MobileTogetherWorkingActivity oCurrentCalculatingActivity = m_CurrentCalculatingActivity;
		if (oCurrentCalculatingActivity != null)
		{
			return oCurrentCalculatingActivity.GetSizeForConstrainedWidth(pSizeAndConstrainedWith);
		}
		return false;
	}

	static void GetControlWidth(long p_hMobileTogetherControl, String[] p_pStrContentSizes, int[] intControlWidth)
	{
		MobileTogetherWorkingActivity.GetControlWidth(p_hMobileTogetherControl, p_pStrContentSizes, intControlWidth);
	}

	/**
	 * Returns null when there is no working activity.
	 */
	static String GetContentOffset(long p_hMobileTogetherControl)
	{
		if (MobileTogetherWorkingActivity.getInstance() != null)
		{
			return MobileTogetherWorkingActivity.getInstance().GetContentOffset(p_hMobileTogetherControl);
		}
		return null;
	}

	/**
	 * A value of -1 means leave that part unchanged; when both are -1, nothing is checked or
	 * logged. Any other value needs m_Task with an API, a state and an activity.
	 */
	static void SetColorsForTheme(int controlColorRGB, int persistentTheme)
	{
		if (controlColorRGB == -1 && persistentTheme == -1)
			return;

		if (m_Task == null
				|| m_Task.getApi() == null
				|| m_Task.state == null
				|| m_Task.state.activity == null)
		{
			LogE("MobileTogetherActivity", "SetColorsForPersistentTheme: No activity");
			return;
		}

		DisplayMetricsInfo displayMetricsInfo;
		AppSettings oSettings = getSettings();

		// initDeviceInfos runs before getDisplayMetrics, whose screen width and height are passed
		// with the RGB control values and the app default theme.
		if (controlColorRGB != -1)
		{
			m_Task.state.activity.initDeviceInfos();
			displayMetricsInfo = m_Task.state.activity.getDisplayMetrics();
			m_Task.getApi().setControlColors(
					m_Task.state.activity.GetRGBValuesOfControls(controlColorRGB),
					controlColorRGB,
					m_Task.state.activity.GetAppDefaultTheme(),
					displayMetricsInfo.getScreenWidth(), displayMetricsInfo.getScreenHeight());
		}

		if (persistentTheme != -1)
		{
			// The theme is stored on the current server's design entry, which is found by the
			// API's last initialized file path. When the settings, the server or the entry is
			// missing, only an error is logged.
			AppSettings.ServerEntry oServer = oSettings != null ? oSettings.getCurrentServer() : null;
			AppSettings.DesignFile designEntry = oServer != null ? oServer.findFileByName(m_Task.getApi().getLastInitializedFilePath()) : null;

			if (designEntry != null)
			{
				if (designEntry.theme != persistentTheme)
				{
					designEntry.theme = persistentTheme;
					oSettings.saveSettings(false); // persist only if changed
				}
			}
			else
				LogE("MobileTogetherActivity", "SetColorsForPersistentTheme: No design or server");
		}
	}

	/**
	 * True only while verifyPortalLogin runs inside MakeHttpRequest. While it is set,
	 * MakeHttpRequest leaves the task's callback and completion listener untouched and starts no
	 * further portal check.
	 */
	static boolean s_m_bVerifyPortalLoginAndEnsureDockerRunning = false;

	/**
	 * Returns Object[3]: slot 0 is the error message (empty on success), slot 1 the response body,
	 * and slot 2 the error code as a decimal string. With no network, only slot 0 is filled and
	 * slots 1 and 2 stay null.
	 */
	static Object MakeHttpRequest(
			long p_iCurrentActiveRunningSolution,
			String p_sUrl, final String p_sMethod, final byte[] p_oData,
			final int p_iTimeOutInMilliSeconds,
			final String[] p_sHeaderInfos)
	{
		final Object[] p_oReturnValues = new Object[3];
		if (!isNetworkAvailable())
		{
			p_oReturnValues[0] = s_m_oApplicationContext.getString(R.string.mobcore_NoNetworkConnection);
			return p_oReturnValues;
		}
		OkHttpClientHelper oHttpHelper = new OkHttpClientHelper();
		final StringBuilder p_oErrorMessage = new StringBuilder();
		final StringBuilder p_oResponseBody = new StringBuilder();
		final int[] p_iErrorCode = new int[1];
		RunningSolutionInfo oRunningSol = RunningSolutionRegistry.getInstance().getRunningSolution(p_iCurrentActiveRunningSolution);
		String header = null;

		// Outside a portal check, the task's callback is cleared and the helper becomes its
		// completion listener for the request.
		if (!s_m_bVerifyPortalLoginAndEnsureDockerRunning)
		{
			if (m_Task != null)
				m_Task.setTaskCallback(null);
		}
		if (!s_m_bVerifyPortalLoginAndEnsureDockerRunning)
		{
			if (m_Task != null)
				m_Task.setCompletionListener(oHttpHelper);
		}
		// sendRequest takes the method first and its timeout in seconds
		oHttpHelper.sendRequest(p_sMethod, header, p_sUrl, p_sHeaderInfos, p_iTimeOutInMilliSeconds / 1000, p_oData, p_oResponseBody, p_oErrorMessage, p_iErrorCode);


		// Portal verification applies only to the cloud app, and never inside an ongoing
		// verification.
		final boolean bIsCloudMobileTogetherApp = !s_m_bVerifyPortalLoginAndEnsureDockerRunning
				&& MobileTogetherAppBase.GetInstance() != null
				&& MobileTogetherAppBase.GetInstance().IsCloudApp();

		// Also requires a connection (online or an open web socket), a complete task, and a design
		// path that differs from the workflow deployment path.
		if (bIsCloudMobileTogetherApp
				&& (ConnectionChecker.isOnline() || OkHttpClientHelper.webSocketOpen)
				&& m_Task != null
				&& m_Task.getApi() != null
				&& m_Task.state != null
				&& m_Task.state.activity != null
				&& !MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath().equals(m_Task.state.designPath)
			)
		{
			{
				s_m_bVerifyPortalLoginAndEnsureDockerRunning = true;

				// A null result keeps the first response. Two entries mean element 1 is a new
				// header and the request is sent again into the same buffers. One entry becomes
				// the error message with error code 15. Any other length changes nothing.
				String[] pNextDownloadURL = m_Task.getApi().verifyPortalLogin(m_Task.state.activity);
				if (pNextDownloadURL != null)
				{
					if (pNextDownloadURL.length == 2)
					{
						final String p_sNewHeader = pNextDownloadURL[1];
						// Same integer division as the first call: 2500 ms becomes 2 s, and
						// anything under 1000 ms becomes 0.
						oHttpHelper.sendRequest(p_sMethod, p_sNewHeader, p_sUrl, p_sHeaderInfos, p_iTimeOutInMilliSeconds / 1000, p_oData, p_oResponseBody, p_oErrorMessage, p_iErrorCode);
					}
					else if (pNextDownloadURL.length == 1)
					{
						p_oErrorMessage.setLength(0);
						p_oErrorMessage.append(pNextDownloadURL[0]);
						p_iErrorCode[0] = 15;
					}
				}

				// Reset here so the next request can run a portal check again.
				s_m_bVerifyPortalLoginAndEnsureDockerRunning = false;
			}
		}

		// Restores the task: its callback and completion listener are both cleared after the
		// request.
		if (!s_m_bVerifyPortalLoginAndEnsureDockerRunning)
		{
			if (m_Task != null)
				m_Task.setTaskCallback(null);
		}
		if (!s_m_bVerifyPortalLoginAndEnsureDockerRunning)
		{
			if (m_Task != null)
				m_Task.setCompletionListener(null);
		}
		p_oReturnValues[0] = p_oErrorMessage.toString();
		p_oReturnValues[1] = p_oResponseBody.toString();
		p_oReturnValues[2] = String.valueOf(p_iErrorCode[0]);

		// For a non-zero running-solution id, the matching server records whether this request
		// succeeded, meaning its error message was empty.
		if (p_iCurrentActiveRunningSolution != 0 && oRunningSol != null)
		{
			final String p_sName = oRunningSol.getServerName();
			final AppSettings.ServerEntry k_oServer = AppSettings.getInstance().findServerByName(p_sName);
			if (k_oServer != null)
			{
				k_oServer.setLastRequestSucceeded(p_oErrorMessage.length() == 0);
			}
			else
			{
				LogE("MobileTogetherActivity", "MakeHttpRequest: k_oServer is null!");
			}
		}
		return p_oReturnValues;
	}

	/**
	 * Returns an empty string, not null, when there is no working activity.
	 */
	static String GetAttributeForPlaybackSnapshot(long p_nGraphicsHandle, String p_sAttribute)
	{
		String p_oValue = "";
		final MobileTogetherWorkingActivity oActivity = MobileTogetherWorkingActivity.getInstance();

		if (oActivity == null)
		{
			LogE("MobileTogetherActivity", "GetAttributeForPlaybackSnapshot: Working activity is null");
			return p_oValue;
		}

		p_oValue = oActivity.GetAttributeForPlaybackSnapshot(p_nGraphicsHandle, p_sAttribute);
		return p_oValue;
	}

	/**
	 * Returns true at the first check that passes: the active network is connected or connecting,
	 * then Wi-Fi, then mobile, then (API 23 and up) the active network has internet capability,
	 * Wi-Fi transport or cellular transport.
	 */
	static boolean isNetworkAvailable()
	{
		ConnectivityManager cm =
				(ConnectivityManager)s_m_oApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
			return false;

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// check if anything active at all
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			return true;

		// check wifi network
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;

		// check mobile network
		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;

		// check the capabilities of the active network
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			Network network = cm.getActiveNetwork();
			NetworkCapabilities networkCapabilities = network != null ? cm.getNetworkCapabilities(network) : null;
			if (networkCapabilities != null
				&& networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				)
				return true;

			if (networkCapabilities != null &&
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				)
				return true;

			if (networkCapabilities != null &&
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
				)
				return true;
		}

		return false;
	}

	/**
	 * Looks up the design by name first; p_bCreate only widens the search to a path match. Returns
	 * null and logs an error when no server or no design is found.
	 */
	static String GetSolutionBaseDir(String p_sSolutionPath, boolean p_bCreate)
	{
		AppSettings oSettings = AppSettings.getInstance();
		AppSettings.ServerEntry oServer = oSettings != null ? oSettings.getCurrentServer() : null;

		if (oServer != null)
		{
			AppSettings.DesignFile oDesign = oServer.findFileByName(p_sSolutionPath);

			if (oDesign == null && p_bCreate)
				oDesign = oServer.findFileByPath(p_sSolutionPath);

			if (oDesign != null)
			{
				return oServer.getDesignDir(oDesign);
			}
			else
			{
				LogE("MobileTogetherActivity", "GetSolutionBaseDir: No design found");
				return null;
			}
		}
		else
		{
			LogE("MobileTogetherActivity", "GetSolutionBaseDir: No server found");
			return null;
		}
	}

	/**
	 * Maps a code to a directory path: 0 is the solution files, 1 to 9 are public directories (for
	 * example 3 is Downloads), and 10 is the external storage root. Any other code logs an error
	 * and returns an empty string.
	 */
	public static String getDeviceDirectory(int p_nDirectoryType)
	{
		switch (p_nDirectoryType)
		{
			case 0:
				return GetDeviceDirectorySolutionFiles();
			case 1:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath();
			case 2:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			case 3:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			case 4:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
			case 5:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
			case 6:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
			case 7:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			case 8:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
			case 9:
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
			case 10:
				return Environment.getExternalStorageDirectory().getAbsolutePath();
			default:
				LogE("getDeviceDirectory", "directory not found");
				return "";
		}
	}

	/**
	 * Returns the working activity's isSharedMonitorActive value, or false when there is none.
	 */
	static boolean isSpeaking()
	{
		if (MobileTogetherWorkingActivity.getInstance() != null)
			return MobileTogetherWorkingActivity.getInstance().isSharedMonitorActive();

		return false;
	}

	/**
	 * Without a working activity it returns a two-slot fallback. Controls 0 and 3 get {null, "0"};
	 * any other control, for example 1, gets the localized "audio player not started" message in
	 * slot 0.
	 */
	static Object MakeAudioCallback(final int p_RecorderId, final int p_Control)
	{
		final Object[] oReturn = new Object[2];
		if (MobileTogetherWorkingActivity.getInstance() == null)
		{
			oReturn[0] = null;
			oReturn[1] = null;
			if (p_Control != 0 && p_Control != 3)
				oReturn[0] = MobileTogetherActivityBase.s_m_oApplicationContext != null ? MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorAudioPlayerNotStarted) : "Audio player not started";
			else
				oReturn[1] = "0";
			return oReturn;
		}

		return MobileTogetherWorkingActivity.getInstance().MakeAudioCallback(p_RecorderId, p_Control);
	}

	/**
	 * Same fallback shape as the audio callback: event 0 gets {null, "0"}, and every other event
	 * gets an error message in slot 0.
	 */
	static Object MakeVideoCallback(long p_ControlHandle, int p_Event)
	{
		final Object[] oReturn = new Object[2];
		if (MobileTogetherWorkingActivity.getInstance() == null)
		{
			oReturn[0] = null;
			oReturn[1] = null;
			if (p_Event == 0)
				oReturn[1] = "0";
			else
				oReturn[0] = MobileTogetherActivityBase.s_m_oApplicationContext != null ? MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorVideoPlayerNotStarted) : "Video player not started";
			return (oReturn);
		}

		return MobileTogetherWorkingActivity.getInstance().MakeVideoCallback(p_ControlHandle, p_Event);
	}

	static boolean isInAppPurchaseServiceStarted()
	{
		if (MobileTogetherWorkingActivity.getInstance() != null)
			return MobileTogetherWorkingActivity.getInstance().isInAppPurchaseServiceStarted();
		return false;
	}

	static boolean isNfcStarted()
	{
		if (MobileTogetherWorkingActivity.getInstance() != null)
			return MobileTogetherWorkingActivity.getInstance().isNfcStarted();
		return false;
	}

	/**
	 * Stricter than isNetworkAvailable: a Wi-Fi network that is only connecting does not count,
	 * and only the Wi-Fi transport of the active network is checked.
	 */
	static boolean isWiFiConnected()
	{
		if (s_m_oApplicationContext == null)
			return false;

		ConnectivityManager connManager =
				(ConnectivityManager)s_m_oApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo oWiFi = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		if (oWiFi != null && oWiFi.isConnected())
			return true;

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			Network network = connManager != null ? connManager.getActiveNetwork() : null;
			NetworkCapabilities networkCapabilities = network != null ? connManager.getNetworkCapabilities(network) : null;
			if (networkCapabilities != null
					&& networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					)
				return true;
		}

		return false;
	}

	static boolean isGeolocationStarted()
	{
		return MobileTogetherWorkingActivity.getInstance() != null && MobileTogetherWorkingActivity.getInstance().isGeolocationStarted();

	}

	static boolean isWaitCursorShown()
	{
		return isShowingWaitCursor();
	}

	/**
	 * Passes the language string straight to hasFeature; false without a working activity.
	 */
	static boolean isLanguageAvailable(String p_oLanguage)
	{
		return MobileTogetherWorkingActivity.getInstance() != null && MobileTogetherWorkingActivity.getInstance().hasFeature(p_oLanguage);
	}

	static String generateUUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Looks up a string resource by name in the app's own package. Returns 0 when the context or
	 * resources are missing; getIdentifier also returns 0 when no such name exists.
	 */
	static int getResourceID(final String p_sName)
	{
		if (s_m_oApplicationContext == null)
		{
			LogE("MobileTogetherActivity", "getResourceID: Application context is null");
			return 0;
		}
		final Resources resources = s_m_oApplicationContext.getResources();
		if (resources == null)
		{
			LogE("MobileTogetherActivity", "getResourceID: Resource is null");
			return 0;
		}
		return resources.getIdentifier(p_sName, "string", s_m_oApplicationContext.getPackageName());
	}

	/**
	 * AES in CBC mode with PKCS5 padding. The key must be 16, 24 or 32 bytes and the IV 16 bytes.
	 * Any failure, such as a wrong key or bad padding, prints a stack trace and returns null.
	 */
	static byte[] AESDecrypt(final byte[] p_oData, final byte[] p_oKey, final byte[] p_oIV)
	{
		try
		{
			final SecretKeySpec key = new SecretKeySpec(p_oKey, "AES");
			final IvParameterSpec iv = new IvParameterSpec(p_oIV);

			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);

			final byte[] decrypted = cipher.doFinal(p_oData);
			return decrypted;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return (null);
	}

	/**
	 * Recolors an encoded image and re-encodes it in its own format. oiPixelsToReplace and
	 * oiReplacedPixels are flat RGB triples, and triple i of the first maps to triple i of the
	 * second. Alpha is kept: with {255,0,0} to {0,255,0}, pixel 0x80FF0000 becomes 0x8000FF00.
	 */
	static Object getChangedColorImage(final byte[] pIconBytes
		, final int[] oiPixelsToReplace
		, final int[] oiReplacedPixels
		, final int nPreferencedOutputBytes)
	{
		Bitmap bmp = null;
		// Slot 0 holds an error message and slot 1 the new image bytes; exactly one of them is set
		// on return.
		final Object[] oResultObjectArray = new Object[] { null, null };

		// check the performance and speed! 
		// if not the best, perhaps use arrays
		final SparseIntArray oDefArray = new SparseIntArray();
		ByteArrayOutputStream oByte = null;
		boolean bMemoryOut = false;

		{
			// Keys are RGB with zero alpha, which matches the 0x00FFFFFF mask applied to each
			// pixel. The array length must be a multiple of 3. If a color appears twice, the later
			// triple's index replaces the earlier one.
			for (int ii = 0; ii < oiPixelsToReplace.length; ii += 3)
					oDefArray.put(android.graphics.Color.argb(0, oiPixelsToReplace[ii], oiPixelsToReplace[ii+1],oiPixelsToReplace[ii+2]), ii/3);
		}

		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// setPixels and setPixel throw on an immutable bitmap, so decoding must produce a
			// mutable one.
			options.inMutable = true;
			bmp = BitmapFactory.decodeByteArray(pIconBytes, 0, pIconBytes.length, options);

			if (bmp == null)
			{
				oResultObjectArray[0] = "Unknown error on decoding image!";
				return oResultObjectArray;
			}

			boolean isChanged = false;

			try
			{
				// replace the colors on a copy of all pixels at once
				int length = bmp.getWidth() * bmp.getHeight();
				// Needs width times height ints: a 1000 by 1000 image takes 1,000,000 ints, about
				// 4 MB, which is why an OutOfMemoryError here is caught on its own.
				int[] pixels = new int[length];
				bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

				for (int ii = 0; ii < length; ii++)
				{
					// Returns -1 for colors that are not in the map; stored indices start at 0, so
					// -1 cannot be confused with a real index.
					int nCol = oDefArray.get((pixels[ii]) & 0x00FFFFFF, -1);

					if (nCol != -1)
					{
						int att = android.graphics.Color.alpha(pixels[ii]);

						pixels[ii] = android.graphics.Color.argb(att,
							oiReplacedPixels[3 * nCol + 0],
							oiReplacedPixels[3 * nCol + 1],
							oiReplacedPixels[3 * nCol + 2]
							);
					}
				}
				bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
				// Marked only after setPixels has written the whole array back.
				isChanged = true;
			}
			catch (java.lang.OutOfMemoryError e)
			{
				e.printStackTrace();
				isChanged = false;
			}

			// no memory for the pixel copy: replace pixel by pixel
			if (isChanged == false)
			{
				// Reads every pixel through getPixel, so no large array is needed, but it runs
				// much slower than the bulk path.
				for (int ii = 0; ii < bmp.getWidth(); ii++)
				{
					for (int jj = 0; jj < bmp.getHeight(); jj++)
					{
						int nCol = oDefArray.get((bmp.getPixel(ii, jj)) & 0x00FFFFFF, -1);

						if (nCol != -1)
						{
							int att = android.graphics.Color.alpha(bmp.getPixel(ii, jj));

							bmp.setPixel(ii, jj, android.graphics.Color.argb(att,
								oiReplacedPixels[3 * nCol + 0],
								oiReplacedPixels[3 * nCol + 1],
								oiReplacedPixels[3 * nCol + 2]
								));
						}
					}
				}
			}
			oByte = new ByteArrayOutputStream();
			// The decoder's MIME type picks the output format. nPreferencedOutputBytes is passed
			// as the compress quality, which PNG ignores.
			String sMimeType = options.outMimeType.toLowerCase(Locale.getDefault());

			if (sMimeType.contains("jpeg") || sMimeType.contains("jpg"))
				bmp.compress(Bitmap.CompressFormat.JPEG, nPreferencedOutputBytes, oByte);
			else // if not JPEG set PNG (no support of GIF by Android)
				bmp.compress(Bitmap.CompressFormat.PNG, nPreferencedOutputBytes, oByte);
			oByte.close();
			oResultObjectArray[1] = oByte.toByteArray();
		}
		catch (java.lang.OutOfMemoryError e)
		{
			// An OutOfMemoryError while decoding or compressing is turned into a message only
			// after the bitmap has been recycled.
			bMemoryOut = true;
		}
		catch (java.io.IOException ioex)
		{
			oResultObjectArray[0] = ioex.getLocalizedMessage();
		}

		// Recycled on every path after decoding; the output bytes were already copied out by
		// toByteArray.
		if (bmp != null)
			bmp.recycle();

		if (bMemoryOut == true)
		{
			if (s_m_oApplicationContext != null)
				oResultObjectArray[0] = s_m_oApplicationContext.getString(R.string.out_of_memory);
			else
				oResultObjectArray[0] = "Out Of Memory!";
			return oResultObjectArray;
		}

		return oResultObjectArray;
	}

	/**
	 * Reads only the image header, so no pixel memory is used. It returns Object[4]: an error or
	 * null, then width and height as strings, then the lowercase MIME type or null.
	 */
	static Object getTransformImageDimensions(final byte[] pIconBytes) {
		final Object[] oResultObjectArray = new Object[4];
		try
		{
			final BitmapFactory.Options parser = new BitmapFactory.Options();

			parser.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(pIconBytes, 0, pIconBytes.length, parser);
			final int height = parser.outHeight;
			final int width = parser.outWidth;

			// When the header cannot be parsed, the decoder leaves the width and height at -1.
			if (height == -1 || width == -1)
			{
				String s = "Unknown error getting image dimensions!";
				LogE("MobileTogetherActivity", s);
				oResultObjectArray[0] = s;
				return oResultObjectArray;
			}

			String format = parser.outMimeType != null ? parser.outMimeType.toLowerCase(Locale.getDefault()) : null;

			oResultObjectArray[0] = null;
			oResultObjectArray[1] = String.valueOf(width);
			oResultObjectArray[2] = String.valueOf(height);
			oResultObjectArray[3] = format;
			return oResultObjectArray;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			String s = e.getLocalizedMessage();

			// An exception with an empty message falls through to the generic message below.
			if (s != null && s.length() > 0)
			{
				oResultObjectArray[0] = s;
				return oResultObjectArray;
			}
		}

		String s = "Unknown error getting image dimensions!";
		LogE("MobileTogetherActivity", s);
		oResultObjectArray[0] = s;
		return oResultObjectArray;
	}

	/**
	 * Rotates, scales and re-encodes an image into Object[2] {error, bytes}. For example, 400 by
	 * 300 with a 200 by 150 target and a 90 degree angle gives scale 0.5 and a 150 by 200 result,
	 * because rotation comes first.
	 */
	static Object getTransformedImage(final byte[] pIconBytes, int p_nOriginalWidth, int p_nOriginalHeight, int p_nTargetWidth, int p_nTargetHeight, String p_oType, int p_AngleToRotate, int p_nPreferencedOutputBytes)
	{
		Bitmap bmp = null;
		Bitmap out = null;
		final Object[] oResultObjectArray = new Object[2];

		oResultObjectArray[0] = null;
		oResultObjectArray[1] = null;
		final ByteArrayOutputStream oByte;
		try
		{
			// With an unchanged size, no rotation and quality 100, the input bytes are returned as
			// they are, without decoding.
			if (p_nOriginalWidth == p_nTargetWidth && p_nOriginalHeight == p_nTargetHeight && p_AngleToRotate == 0 && p_nPreferencedOutputBytes == 100)
			{
				oResultObjectArray[1] = pIconBytes;
				return oResultObjectArray;
			}

			oByte = new ByteArrayOutputStream();

			// Load the bitmap
			bmp = BitmapFactory.decodeByteArray(pIconBytes, 0, pIconBytes.length);

			// Create a matrix for the manipulation
			Matrix matrix = new Matrix();

			float fScaleX = (float)p_nTargetWidth / (float)p_nOriginalWidth;
			float fScaleY = (float)p_nTargetHeight / (float)p_nOriginalHeight;

			if (p_AngleToRotate != 0)
				matrix.postRotate(p_AngleToRotate);

			// A zero target gives a zero scale, and scaling is then skipped, leaving only the
			// rotation.
			if (fScaleX != 0.0 && fScaleY != 0.0)
				matrix.postScale(fScaleX, fScaleY);

			// The original width and height must fit inside the decoded bitmap; otherwise
			// createBitmap throws, and the general handler returns its message.
			out = Bitmap.createBitmap(bmp, 0, 0, p_nOriginalWidth, p_nOriginalHeight, matrix, true);

			// createBitmap can return the source itself, so the source is recycled only when a new
			// bitmap was made.
			if (out != bmp)
				bmp.recycle();

			// The match is case-sensitive, so only lowercase "jpeg" or "jpg" selects JPEG output.
			if (p_oType.contains("jpeg") || p_oType.contains("jpg"))
				out.compress(Bitmap.CompressFormat.JPEG, p_nPreferencedOutputBytes, oByte);
			else // if not JPEG set PNG (no support of GIF by Android)
				out.compress(Bitmap.CompressFormat.PNG, p_nPreferencedOutputBytes, oByte);
			oByte.close();
			out.recycle();
			oResultObjectArray[1] = oByte.toByteArray();
			return oResultObjectArray;
		}
		catch (java.lang.OutOfMemoryError e)
		{
			if (bmp != null)
				bmp.recycle();

			if (out != null)
				out.recycle();

			if (s_m_oApplicationContext != null)
				oResultObjectArray[0] = s_m_oApplicationContext.getString(R.string.out_of_memory);
			else
				oResultObjectArray[0] = "Out Of Memory!";
			return oResultObjectArray;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			String s = e.getLocalizedMessage();

			if (s != null && s.length() > 0)
			{
				oResultObjectArray[0] = s;
				return oResultObjectArray;
			}
		}

		String s = "Unknown error on transforming image!";
		LogE("MobileTogetherActivity", s);
		oResultObjectArray[0] = s;
		return oResultObjectArray;
	}

	/**
	 * The string is encoded with the platform default charset, which is UTF-8 on Android. Slot 1
	 * gets the digest, for example 32 bytes for "SHA-256". Slot 0 gets an error only when the
	 * algorithm name is unknown.
	 */
	static Object CreateHashFromString(String p_oString, String p_oAlgorithm)
	{
		final Object[] oResultObjectArray = new Object[2];
		oResultObjectArray[0] = null;
		oResultObjectArray[1] = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(p_oAlgorithm);
			oResultObjectArray[1] = md.digest(p_oString.getBytes());
		}
		catch(NoSuchAlgorithmException nse)
		{
			oResultObjectArray[0] = nse.getLocalizedMessage();
			LogE("MobileTogetherActivity", "Unknown error on CreateHashFromString!");

			if (oResultObjectArray[0] == null || ((String) oResultObjectArray[0]).isEmpty())
				oResultObjectArray[0] = "Unknown error on hash creation!";
		}

		return oResultObjectArray;
	}

	/**
	 * Same result shape as CreateHashFromString, but it hashes the bytes as given.
	 */
	static Object CreateHashFromBinary(byte[] p_pData, String p_oAlgorithm)
	{
		final Object[] oResultObjectArray = new Object[2];
		oResultObjectArray[0] = null;
		oResultObjectArray[1] = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(p_oAlgorithm);
			oResultObjectArray[1] = md.digest(p_pData);
		}
		catch(NoSuchAlgorithmException nse)
		{
			oResultObjectArray[0] = nse.getLocalizedMessage();

			LogE("MobileTogetherActivity", "Unknown error on CreateHashFromString!");

			if (oResultObjectArray[0] == null || ((String) oResultObjectArray[0]).isEmpty())
				oResultObjectArray[0] = "Unknown error on hash creation!";
		}

		return oResultObjectArray;
	}

	/**
	 * Slot 1 receives the string encoded with the named charset; for example, "é" in UTF-8 gives
	 * the two bytes 0xC3 0xA9.
	 */
	static Object StringToHexBinary(String p_oString, String p_oEncoding)
	{
		final Object[] oResultObjectArray = new Object[2];
		oResultObjectArray[0] = null;
		oResultObjectArray[1] = null;

		try
		{
			byte[] pBinary = p_oString.getBytes(p_oEncoding);
			oResultObjectArray[1] = pBinary;
		}
		catch(java.io.UnsupportedEncodingException unsupEnc)
		{
			unsupEnc.printStackTrace();
			String s = unsupEnc.getLocalizedMessage();
			// An exception message is returned as it is without logging; only the generic fallback
			// is logged.
			if (s != null && s.length() > 0)
			{
				oResultObjectArray[0] = unsupEnc.getLocalizedMessage();
				return oResultObjectArray;
			}
			else
			{
				s = "Unknown error on string to binary conversion!";
			}
			LogE("MobileTogetherActivity", s);

			oResultObjectArray[0] = s;
			return oResultObjectArray;
		}

		return oResultObjectArray;
	}

	/**
	 * Decodes the bytes with the named charset into slot 1. Malformed input is replaced rather
	 * than reported, so only an unknown charset name produces an error.
	 */
	static Object HexBinaryToString(byte[] p_pData, String p_oEncoding)
	{
		final Object[] oResultObjectArray = new Object[2];
		oResultObjectArray[0] = null;
		oResultObjectArray[1] = null;
		try
		{
			String s = new String(p_pData, p_oEncoding);
			oResultObjectArray[1] = s;
		}
		catch(java.io.UnsupportedEncodingException unsupEnc)
		{
			unsupEnc.printStackTrace();
			String s = unsupEnc.getLocalizedMessage();

			if (s != null && s.length() > 0)
			{
				oResultObjectArray[0] = unsupEnc.getLocalizedMessage();
				return oResultObjectArray;
			}
			else
			{
				s = "Unknown error on binary to string conversion!";
			}
			LogE("MobileTogetherActivity", s);

			oResultObjectArray[0] = s;
			return oResultObjectArray;
		}

		return oResultObjectArray;
	}

}
