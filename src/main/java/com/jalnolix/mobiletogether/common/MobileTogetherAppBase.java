package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base class for all app specific settings.
 *
 *         <p>
 *         Derived classes override the method they need to implement.
 *         </p>
 */
public abstract class MobileTogetherAppBase {
	/**
	 * Captured at construction from the runtime subclass, so it names the derived app class, not
	 * this base class.
	 */
	private String className = getClass().getCanonicalName();

	// ************************************************
	// Everything for the singleton
	// ************************************************
	static MobileTogetherAppBase instance = null;;

	/**
	 * Gets the instance of the apps settings
	 * 
	 * @return The singleton instance
	 */
	public static MobileTogetherAppBase GetInstance() {
		// if instance is not set
		if (instance == null) {
			// The concrete app class is created by reflection from the name stored in the
			// settings; it needs a public no-argument constructor.
			String appClassName = AppSettings.getInstance().getAppClassName();
			try {
				// Get the app class - the class name is saved in the settings
				instance = (MobileTogetherAppBase) Class.forName(appClassName).newInstance();
			} catch (Exception e) {
				// On failure instance stays null, so the next call retries and callers may receive
				// null.
				Log.e("MobileTogetherAppBase", "RestoreInstanceState failed");
			}
		}
		// Not synchronized: concurrent first calls can each create an instance, and the last
		// assignment wins.
		return instance;
	}

	/**
	 * Checks if the instance for the apps settings is already set.
	 * 
	 * @return true if an instance is already created, false otherwise
	 */
	public static boolean HasInstance() {
		// Does not trigger creation, unlike GetInstance.
		return (instance != null);
	}

	public static void SetCustomizedApp(MobileTogetherAppBase instance) {
		// Replaces any existing instance, including one created by GetInstance.
		MobileTogetherAppBase.instance = instance;
	}

	/**
	 * Checks whether the entries in the credentials-dialog are valid and returns the resulting server settings.
	 * 
	 * @param ctx
	 *            The calling activity (to get access to its resources).
	 * @param bShowErrors
	 *            true = show the user how to correct the errors in the dialog.
	 * @return null, if any provided value was not acceptable or entered. Otherwise, the server settings as determined
	 *         from the credential dialog.
	 *         <p>
	 *         The base class just returns null. Derived classes should override this.
	 *         </p>
	 */
	public AppSettings.ServerEntry CustomAppValidateAndGetServerDataFromControls(Context ctx,
			boolean bShowErrors) {
		// Logs an error because derived classes are expected to override this; the null return
		// means the dialog entries are treated as not acceptable.
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"CustomAppValidateAndGetServerDataFromControls: Base class method should not be called");
		return null;
	}

	/**
	 * Retrieves the timeout that comes into play when connecting to the server.
	 * 
	 * @return The client timeout. The base class returns 15.
	 */
	public int GetClientTimeout() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetClientTimeout: Base class method should not be called");
		// Fallback only; the log marks that a derived class did not override it.
		return 15;
	}

	/**
	 * Respond with definitions for the input paramters of the solution as it is deployed on the cloud portal.
	 * 
	 * @param bCalledForParameterPassedToAndroidApp
	 *            true if called for the parameters passed to the app, false otherwise.
	 * @return List of parameter names. The base class returns null.
	 */
	public String[] GetCloudPortalSolutionInputParameters(boolean bCalledForParameterPassedToAndroidApp) {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetCloudPortalSolutionInputParameters: Base class method should not be called");
		return null;
	}

	/**
	 * Gets the entry activity for custom credentials
	 * 
	 * @param context
	 *            The calling context
	 * @return The entry-intent for the activity for custom credentials
	 */
	public Intent GetIntentForCustomAppCredentialsActivity(Context context) {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetIntentForCustomAppCredentialsActivity: Base class method should not be called");
		return null;
	}

	/**
	 * Gets the entry intent custom apps main page
	 * 
	 * @param context
	 *            The calling context
	 * @return The entry-intent for the class implementing the customized app
	 */
	public Intent GetIntentForMobileTogetherActivity(Context context) {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetIntentForMobileTogetherActivity: Base class method should not be called");
		return null;
	}

	/**
	 * Gets the entry intent for the server settings activity
	 * 
	 * @param context
	 *            The calling context
	 * @return The entry-intent for the server settings activity
	 */
	public Intent GetIntentForServerSettingActivity(Context context) {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetIntentForServerSettingActivity: Base class method should not be called");
		return null;
	}

	/**
	 * Gets the entry activity for shutdown
	 * 
	 * @param context
	 *            The calling context
	 * @return The entry-intent for the activity for shutdown
	 */
	public Intent GetIntentForShutdownActivity(Context context) {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetIntentForShutdownActivity: Base class method should not be called");
		return null;
	}

	/**
	 * Gets the entry intent for the splash screen activity
	 * 
	 * @param context
	 *            The calling context
	 * @return The entry-intent for the class implementing the splashscreen, or null if the class was not found
	 */
	public Intent GetIntentForSplashscreenActivity(Context context) {
		// If customized, derive name of main activity from customized class
		String name = "com.jalnolix.mobiletogether.MobileTogetherSplashScreenActivity";

		// For a customized app, the activity is taken from the package of the implementing class,
		// e.g. "a.b.MyApp" gives "a.b.MainActivity".
		if (IsAppCustomized()) {
			String strAppCustomizedClass = getClassName();
			int indexLastDot = strAppCustomizedClass.lastIndexOf(".");
			// indexLastDot + 1 keeps the trailing dot; with no dot, lastIndexOf returns -1 and the
			// prefix is empty, giving just "MainActivity".
			String packageName = strAppCustomizedClass.substring(0, indexLastDot + 1);
			name = packageName + "MainActivity";
		}

		Class<?> classToRun = null;
		try {
			// The class is looked up by name at runtime, so a missing MainActivity shows up only
			// here and yields null.
			classToRun = Class.forName(name);
			return new Intent(context, classToRun);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gets the name of the app
	 * 
	 * @return The app's name
	 */
	public String GetName() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetName: Base class method should not be called");
		// The empty string is only a fallback for a missing override.
		return "";
	}

	/**
	 * Gets the id of the resource referring to the design file.
	 * 
	 * @return id in res/raw or 0
	 */
	public int GetResourceID_DesignFileContent() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetResourceID_DesignFileContent: Base class method should not be called");
		// 0 signals that no design file resource is available.
		return 0;
	}

	/**
	 * Gets the address of the server to which the app sticks
	 *
	 * @return The address of the server
	 */
	public String GetServerAddress() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetServerAddress: Base class method should not be called");
		return "";
	}

	/**
	 * Gets the port to use when accessing the server
	 *
	 * @return The port to use at the server
	 */
	public int GetServerPort() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetServerPort: Base class method should not be called");
		// 0 is returned only when the subclass does not override this.
		return 0;
	}

	/**
	 * Checks whether the server requires SSL.
	 *
	 * @return true, if SSL is a must
	 */
	public boolean GetServerUsesSsl() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetServerUsesSsl: Base class method should not be called");
		return false;
	}

	/**
	 * Gets the version number of the app
	 * 
	 * @return The version number of the app or 0 if no number is set
	 */
	public long GetVersion() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase", "GetVersion: Base class method should not be called");
		// 0 means no version number is set.
		return 0;
	}

	/**
	 * Gets the path, below which the solution or design is deployed
	 *
	 * @return Path in MobileTogether Server repository
	 */
	public String GetWorkflowDeploymentPath() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetWorkflowDeploymentPath: Base class method should not be called");
		return "";
	}

	/**
	 * Gets the hash key associated with the solution or design to run.
	 * <p>
	 * Base class returns empty string.
	 * </p>
	 * 
	 * @return a string with the hash key
	 */
	public String GetWorkflowHashKey() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetWorkflowHashKey: Base class method should not be called");
		// The empty string means no hash key; subclasses running a specific solution override
		// this.
		return "";
	}

	/**
	 * Gets the id of the workflow that has been deployed to the server.
	 *
	 * @return Value as set during deployment.
	 */
	public long GetWorkflowID() {
		MobileTogetherActivityBase.LogE("MobileTogetherAppBase",
				"GetWorkflowID: Base class method should not be called");
		// 0 is returned only when the subclass does not override this.
		return 0;
	}

	// ************************************************
	// Everything for customization
	// ************************************************
	
	/**
	 * Retrieves the theme to base the app on or zero (0).
	 * 
	 * 
	 * @return The theme resource id, 0 otherwise.
	 */
	public int GetAppTheme() {
		// 0 means no specific theme; unlike the server getters, this default is legitimate and not
		// logged.
		return 0;
	}

	/**
	 * Returns the name of the class implementing this app
	 * 
	 * <p>
	 * Used to derive the name of the main activity of a customized app.
	 * </p>
	 * 
	 * @return The fully qualified name of the implementing class.
	 */
	String getClassName() {
		// Returns the canonical name captured at construction, not one computed per call.
		return className;
	}

	/**
	 * Gets the authority of the app's file provider
	 * 
	 * @return A string serving as authority of the file provider
	 */
	public abstract String GetFileProviderAuthority();

	/**
	 * Retrieves whether or not the app should receive push notifications
	 *
	 * @return true, if push notifications are to be enabled. false otherwise.
	 */
	public boolean GetIsReceivePushNotifications() {
		// Push notifications are on unless a subclass opts out.
		return true;
	}

	/**
	 * Retrieves whether or not the server is always accessed anonymously.
	 *
	 * @return true, if the server is always accessed anonymously. false otherwise.
	 */
	public boolean GetIsServerAccessAlwaysAnonymous() {
		// By default credentials may be used; a subclass returns true to force anonymous access.
		return false;
	}

	/**
	 * Checks whether the app is allowed to reset the contents it has stored in its local storage.
	 *
	 * @return true = the app regards it acceptable to reset the local storage. By default true is returned.
	 */
	public boolean GetMayResetPersistentData() {
		// Resetting local storage is allowed unless a subclass forbids it.
		return true;
	}

	/**
	 * Retrieves whether or not the app uses the geolocation map control.
	 *
	 * @return true, if the geolocation map control should be used. false otherwise.
	 */
	public boolean GetIsUsesGeolocationMapControl() {
		// The map control is on by default.
		return true;
	}

	/**
	 * Gets the app's name as a resource id
	 * 
	 * @return The resource id of the app's name
	 */
	public abstract int GetResourceId_AppName();

	/**
	 * Gets the resource id of the apps launcher icon
	 * 
	 * @return The id in res/drawable
	 */
	public abstract int GetResourceId_LauncherIcon();

	/**
	 * Return the id of the icon for push notifications
	 * 
	 * <p>
	 * May or may not be equal to the GetResoureId_LauncherIcon()
	 * </p>
	 * 
	 * @return The id in res/drawable representing the icon associated to push-notifications
	 */
	public abstract int GetResourceId_PushNotificationIcon();

	/**
	 * Gets the resource id of the legal text shown in the about dialog.
	 * 
	 * @return resource id of the string resource to show
	 */
	public abstract int GetResourceId_AboutLegal();

	/**
	 * Gets the resource id of the title shown in the about dialog.
	 * 
	 * @return resource id of the string resource to show
	 */
	public abstract int GetResourceId_AboutTitle();

	/**
	 * Gets the resource id of the version and copyright text shown in the about dialog.
	 * 
	 * @return resource id of the string resource to use
	 */
	public abstract int GetResourceId_AboutVersionAndCopyright();

	/**
	 * Gets the resource id of the splashscreen bitmap for portrait-mode
	 * 
	 * @return The id in res/drawable
	 */
	public abstract int GetResourceId_SplashScreenPortrait();

	/**
	 * Gets the resource id of the splashscreen bitmap for landscape-mode
	 * 
	 * @return The id in res/drawable
	 */
	public abstract int GetResourceId_SplashScreenLandscape();

	/**
	 * Retrieves the hostname for processing and triggering the solution execution through an intent based on a url
	 * scheme
	 * 
	 * @return a string with the hostname
	 */
	public abstract String GetRunSolutionUrlHost();

	/**
	 * Gets a string specifying the scheme to be used in the uri.
	 * 
	 * @return string with the scheme
	 */
	public abstract String GetRunSolutionUrlScheme();

	/**
	 * Retrieves whether the particular app is customized.
	 * 
	 * @return true if the app is customized. false otherwise
	 */
	public abstract boolean IsAppCustomized();

	/**
	 * Determines whether the app is regarded as cloud-solution app
	 * 
	 * @return true, if the app is a specific app against the cloud. False, typically.
	 */
	public boolean IsCloudApp() {
		// Apps count as non-cloud unless a subclass overrides this.
		return false;
	}

	/**
	 * Determines whether the app should handle in-app purchases
	 * 
	 * @return true, if the app is to handle in-app purchases
	 */
	public boolean IsHandleInAppPurchases() {
		// In-app purchases are off unless a subclass turns them on.
		return false;
	}

	// ************************************************
	// Everything for trial runs
	// ************************************************

	/**
	 * Retrieves whether the trial run on the client is turned on
	 * 
	 * @return true when the trial run on the client shall be used, false otherwise
	 */
	public boolean IsTrialRunOnClient() {
		// The trial run on the client stays off unless a subclass enables it.
		return false;
	}
}
