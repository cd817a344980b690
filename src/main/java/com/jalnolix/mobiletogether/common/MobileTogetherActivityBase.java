package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolix.mobiletogether.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Much of the state below is static, so it is shared by every live instance: the running task, the
 * wait dialog, the measured display sizes and the cached control colors. Subclasses override the
 * empty hooks to react to task results.
 */
public class MobileTogetherActivityBase extends AppCompatDelegateActivity {

    // Dialog IDs
    protected static final int ADD_SERVER_DIALOG_ID                        = 1;
    /**
     * Dialog IDs are the keys for showDialog, removeDialog and the cases in onCreateDialog and
     * onPrepareDialog; IDs used in the same switch must differ. The value 0 must stay unused,
     * because m_nAdditionalDialogToShow uses 0 to mean no chained dialog.
     */
    protected static final int REFRESH_DESIGNFILES_DIALOG_ID               = 2;
    protected static final int REFRESH_DESIGNFILES_AFTER_UPGRADE_DIALOG_ID = 3;
    static final int           AUTHENTICATE_DIALOG_ID                      = 4;
    static final int           REAUTHENTICATE_DIALOG_ID                    = 5;
    static final int           AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID = 6;
    protected static final int SELECT_SERVER_TO_DEL_DIALOG_ID              = 7;
    protected static final int DEL_SERVER_DIALOG_ID                        = 8;
    protected static final int ASK_RETURN_LICENSE_DIALOG_ID                = 9;
    static final int           RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID = 10;
    protected static final int ASK_REMOVE_DESIGNFILE_DIALOG_ID             = 11;
    static final int           MESSAGEBOX_DIALOG_ID                        = 12;
    protected static final int ABOUT_DIALOG_ID                             = 13;
    static final int           BAD_CERTIFICATE_DIALOG_ID                   = 14;

    protected static final int ADD_USERNAME_PASSWORD_DIALOG_ID             = 15;
    protected static final int CHANGE_USERNAME_PASSWORD_DIALOG_ID          = 16;
    protected static final int SHORTCUT_NAME_DIALOG_ID                     = 17;

    static final int           DATE_DIALOG_ID                              = 18;
    static final int           TIME_DIALOG_ID                              = 19;
    static final int           MESSAGEBOXACTION_DIALOG_ID                  = 20;
    static final int           MUST_CHANGE_PASSWORD_DIALOG_ID              = 21;
    protected static final int WANT_CHANGE_PASSWORD_DIALOG_ID              = 22;
    protected static final int ASK_RESET_SOLUTIONS_DIALOG_ID               = 23;
    static final int           ASK_RESTART_SOLUTION_DIALOG_ID              = 24;

    /**
     * These IDs are not in numeric order; only their distinctness matters, since they are only
     * compared for equality.
     */
    protected static final int CHANGE_AUTHENTICATION_AND_RESTART_WORKFLOW_DIALOG_ID = 32;
    static final int           RESET_AND_FINISH_WORKFLOW_DIALOG_ID         = 31;
    protected static final int MESSAGEBOX_WITH_FINISH_DIALOG_ID            = 30;
    protected static final int CONFIRM_CHANGE_SETTINGS_VIA_URL_DIALOG_ID   = 29;
    protected static final int ASK_CHANGE_SERVERNAME_DIALOG_ID             = 28;
    protected static final int CHANGE_THEME_RESTART_APP_DIALOG_ID          = 48;
    /**
     * The ACTIVITY_ values are request codes passed to startActivityForResult, a separate number
     * space from dialog IDs, so an overlap such as 8 with DEL_SERVER_DIALOG_ID causes no clash.
     */
    protected static final int ACTIVITY_SCAN_BARCODE                       = 8;
    protected static final int ACTIVITY_FILE_UI                            = 7;
    static final int           ACTIVITY_CHOOSE_IMAGE_CAMERA                = 4;
    static final int           ACTIVITY_CHOOSE_IMAGE_GALLERY               = 5;
    static final int ACTIVITY_RECORD_VIDEO                                 = 11;
    protected static final int ACTIVITY_CUSTOM_APP_CHANGE_AUTH             = 6;
    protected static final int ACTIVITY_COLOR_THEME                        = 3;
    protected static final int ACTIVITY_SERVERSETTING                      = 2;
    protected static final int ACTIVITY_SERVERSETTING_LIST                 = 1;
    protected static final int ACTIVITY_GOOGLE_PLAY_SERVICES               = 9;
    protected static final int ACTIVITY_START_SUBPAGE                      = 10;
    static final int           LOCATION_SERVICE_DISABLED_DIALOG_ID         = 25;
    static final int           LOCATION_SERVICE_GPS_DISABLED_DIALOG_ID     = 26;
    static final int           LOCATION_SERVICE_NEEDED_GPS_DISABLED_DIALOG_ID = 27;
    protected static final int CANNOT_SUSPEND_SOLUTION_IN_MODALDIALOG_DIALOG_ID = 44;
    protected static final int MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID = 35;
    protected static final int MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID = 34;
    protected static final int MESSAGEBOX_IS_TESTRUN_VALID                 = 36;
    protected static final int MESSAGEBOX_QUERY_ABORT_TESTRUN              = 37;
    protected static final int MESSAGEBOX_VERIFY_PORTAL                    = 38;
    protected static final int MESSAGEBOX_NEXT_TESTRUN_STEP                = 40;
    protected static final int MESSAGEBOX_OVERWRITE_FILE                   = 47;
    protected static final int SELECT_MULTIPLE_COMBO_VALUES_DIALOG_ID      = 45;
    protected static final int GEOMAP_LOCATION_SERVICE_DISABLED_DIALOG_ID  = 46;

    protected static final int NFC_DISABLED_DIALOG_ID                      = 41;
    protected static final int NFC_DISABLED_PUSH_DIALOG_ID                 = 42;
    protected static final int WAIT_CURSOR_DIALOG_ID                       = 43;

    protected static final int MESSAGEBOX_WITH_INTENT_DIALOG_ID            = 33;

    // Shortcut keys
    public static final String SHORTCUT_PATH                               = "ShortcutPath";
    /**
     * Key names for shortcut extras; senders and readers must use the same strings.
     */
    public static final String SHORTCUT_SERVER                             = "ShortcutServer";

    public static final boolean IS_DEBUG_CLOUD_APP = false;
    protected static final boolean IS_USE_OKHTTP = true;

    /**
     * Error IDs as returned by the core API's lastErrorId; values below k_nFirstError (0 and 1)
     * are not errors, and showLastErrorMessageBoxInternal uses that boundary to pick between the
     * error title and a plain message.
     */
    static final int           k_nErrorNoneAndContinue                     = 0;
    static final int           k_nWorkflowEndsHere                         = 1;
    static final int k_nFirstError                                         = 2;
    /**
     * k_nErrorMustAuthenticate shares the value 2 with k_nFirstError, so it is the lowest ID
     * treated as an error.
     */
    static final int           k_nErrorMustAuthenticate                    = 2;
    static final int           k_nErrorUnauthorized                        = 3;
    static final int           k_nErrorBadCertificate                      = 4;
    static final int           k_nErrorMustChangePassword                  = 5;
    static final int           k_nErrorClientExecutionNotPossible_ServerSessionExpired = 6;
    static final int           k_nErrorLoadingDesignFile_DoesNotExist      = 7;
    static final int           k_nErrorInsufficientRights                  = 8;
    static final int           k_nErrorCorruptPersistentData               = 9;
    static final int           k_nErrorClientExecutionNotPossible_SolutionRestart = 14;
    static final int           k_nErrorConnectToMTServer                   = 12;
    static final int           k_nErrorNetwork                             = 11;
    static final int           k_nErrorVerifyPortalLoginAndEnsureDockerRunning = 15;

    // Theme settings
    protected static final int k_nTheme_Default = 0;
    /**
     * The theme values also index s_m_arrRGBValuesOfControls: 1 for light, 2 for dark.
     * GetRGBValuesOfControls(int) turns k_nTheme_Default into 1 or 2 before indexing, so slot 0 is
     * reached only through the current-theme path.
     */
    protected static final int k_nTheme_Light   = 1;
    protected static final int k_nTheme_Dark    = 2;

    // Constants for progressbar
    private static final int PROGRESSBAR_TIMER_MS = 200;

    /**
     * Size of the per-activity byte buffer that getByteReadBuffer allocates on first use (8 KiB).
     */
    static final int READ_BUFFER_SIZE = 8192;
    /**
     * Seven colors times three RGB channels; getInitRGBValuesOfControls fills exactly this many
     * entries, and callers check the length before reading indices 15 to 17 (label text).
     */
    static final int RGB_VALUES_OF_CONTROL_COUNT = 21;

    /**
     * Workflow key 0 means no workflow; the shared API below is built with it, and isLightTheme
     * and CheckRunninWorkflowHandling compare against it to tell whether a workflow is active.
     */
    static final long s_m_k_nInvalidWorkflowKey                                   = 0;

    /**
     * Set by the first onCreate and read by the static helpers; they log and return empty results
     * while it is still null.
     */
    protected  static volatile Context       s_m_oApplicationContext;

    /**
     * Shared API object with no workflow key, built when the class loads; GetApiWithoutWorkflow
     * tries to load the native library before handing it out.
     */
    private    static final MobileTogetherCoreAPI s_m_k_oApiWithoutWorkflow  = new MobileTogetherCoreAPI(s_m_k_nInvalidWorkflowKey);
    /**
     * Per-activity API object, created on first GetApi call with the then-current m_nWorkflowKey.
     */
    private MobileTogetherCoreAPI            m_oApiWithWorkflow             = null;

    /**
     * Set after the first load attempt whether or not it succeeded, so a load error is shown as a
     * toast once per process and not retried.
     */
    private static boolean                s_m_bNdkLibraryLoaded           = false;
    /**
     * Lazily built directory paths; the three temp paths are reset to null by
     * DeleteMobileTogetherTempDirectoryContent so the next getter recreates the folders.
     */
    private static String                 s_m_sSaveRunningSolutionDirectory = null;
    private static String                 s_m_sSolutionFilesDirectory  = null;
    private static String                 s_m_sTemporaryDirectory      = null;
    private static String                 s_m_sTemporaryAttachmentDirectory = null;
    private static String                 s_m_sTemporaryDataToOpenDirectory = null;

    /**
     * Start request shared between activities: the design path, the server index (-1 when none)
     * and input parameters; s_m_sInputParametersToStart is passed into new start tasks.
     */
    protected static String               s_m_sDesignFilePathToStart     = null;
    protected static int                  s_m_nServerNameOfDesignFilePathToStart                     = -1;
    protected static String[]             s_m_sInputParametersToStart    = null;
    /**
     * Saved in onSaveInstanceState and restored in RestoreInstanceState so it survives process
     * recreation.
     */
    protected static boolean              s_m_bIsAppiumEnabled = false;

    /**
     * -1 until checkSystemDefaultTheme has run; afterwards it holds k_nTheme_Light or
     * k_nTheme_Dark.
     */
    static int                            s_nSystemDefaultTheme = -1;
    /**
     * Five flags filled once by initDeviceInfos: telephony, SMS, camera, location, NFC.
     */
    static boolean[]                      s_m_arrDeviceCapabilities = null;
    // index 0: current theme, 1: light theme, 2: dark theme
    static int[][]                        s_m_arrRGBValuesOfControls = { null, null, null };
    /**
     * Label text color, updated whenever a color set is loaded or built, from entries 15 to 17.
     */
    static int                            s_m_LabelTextColor = 0;
    static int                            s_m_ButtonTextColor = 0;
    /**
     * Theme object whose colors are in slot 0; initRGBValuesOfControls compares it by identity to
     * notice a theme change.
     */
    static Resources.Theme                s_m_ThemeOfRGBValuesOfControls = null;
    static String                         s_m_sClientVersion = null;
    public static int                     s_m_nLightThemeColorFilter = Color.argb(220, 0, 0, 0);
    static MobileTogetherWorkingActivity  m_CurrentCalculatingActivity = null;
    static CanvasLayout   m_CurrentCalculatingAbsoluteLayout = null;
    /**
     * s_m_DefaultUEH keeps the handler that was installed before s_m_UEH so the crash handler can
     * pass the exception on.
     */
    static Thread.UncaughtExceptionHandler s_m_DefaultUEH = null;
    static Thread.UncaughtExceptionHandler s_m_UEH = null;
    /**
     * Cached scaled density for the sp conversions; -1 means not read yet, and onCreate resets it
     * so a changed font scale is picked up after recreation.
     */
    static float                          m_nScaledDensity = -1.0f;

    /**
     * True once the progress timer has fired; onCreateOptionsMenu adds a spinner item while it is
     * set.
     */
    protected boolean                     m_bIsSupportProgressBarIndeterminateVisibility = false;
    /**
     * The single pending background task for all activities, since it is static; a second task is
     * ignored by onExecuteAsyncTask until ResetTask clears this one.
     */
    protected static       MobileTogetherAsyncTask m_Task;
    /**
     * Key of the workflow this activity works on; GetApi copies it into the per-activity API on
     * each call.
     */
    long                                  m_nWorkflowKey                 = s_m_k_nInvalidWorkflowKey;
    /**
     * Task state kept while a credentials, password or certificate dialog is open, so the OK
     * handler can start a new task from it; cleared on dismiss or after restart.
     */
    MobileTogetherAsyncTask.TaskState     m_TaskSettingsSafe             = null;
    /**
     * Read when a message box closes (MessageBoxDismissListener) or after playback
     * (VerifyEndWorkflowAfterPlayback); all three are set together by showMessageBox_Intern.
     */
    private boolean                       m_bFinishActivityAfterMessageBox = false;
    private boolean                       m_bEndWorkflowAfterMessageBox  = false;
    private boolean                       m_bGoBackToSolutionsOverviewAfterMessageBox  = false;
    /**
     * Lazily allocated by getByteReadBuffer and reused for every read through it.
     */
    private byte[]                        m_arrByteReadBuffer             = null;
    /**
     * Dialog to show after the message box closes through its OK button; 0 means none.
     */
    private int                           m_nAdditionalDialogToShow      = 0;
    /**
     * Recorded at the start of onCreateDialog for each dialog created.
     */
    private int                           m_nLastCreatedDialogID         = -1;

    /**
     * Server whose password is being changed, and the name of the server a delete, license-return
     * or reset dialog applies to; the auth dialogs use the named server in place of the current
     * one when set.
     */
    AppSettings.ServerEntry               m_ServerToChangePassword       = null;
    String m_sServerNameToHandle=null;

    /**
     * Last dialog passed through onPrepareDialog, used by IsShowingDialog.
     */
    private Dialog                        m_LastPreparedDialog = null;

    /**
     * Cached display info; resetDisplayMetrics drops it so the next getDisplayMetrics measures
     * again.
     */
    private DisplayMetricsInfo            m_DisplayMetrics = null;

    /**
     * Set when the user confirms the persistent-data reset dialog.
     */
    boolean                               m_bCustomAppHasResetPersistentData = false;

    // keep track if setSpecificLightTheme was called since from the onCreateDialog method we do not know if another theme was set before the call
    boolean                               m_bHasSetSpecificLightTheme     = false;

    /* ********************************************************************************************
     * Used for "ProgressDialog"
     * ******************************************************************************************** */

    static class WaitCursorDialog extends ProgressDialog
    {
        /**
         * Thin ProgressDialog subclass whose overrides only pass through to the base class.
         */
        public WaitCursorDialog( final Context iContext ) { super( iContext ); }
        @Override
        public void dismiss() { super.dismiss(); }
        @Override
        public void show()    { super.show(); }
    }


    /**
     * The single wait dialog for all activities; created in onCreateDialog and stored again in
     * onPrepareDialog so the static close helpers can reach whichever instance is current.
     */
    private static ProgressDialog         s_m_WaitCursorDialog;

    /**
     * Non-null while a delayed close is pending; it guards ensureWaitCursorClosedDelayed against
     * posting more than one close.
     */
    private static Handler                s_m_EndWaitCursorHandler;
    /**
     * Clears the pending-close handler so a later delayed close creates a new one, then dismisses
     * the wait dialog if it is on screen; safe to call when no dialog exists.
     */
    protected static void ensureWaitCursorClosed()
    {
        if ( null != s_m_EndWaitCursorHandler )
        {
            s_m_EndWaitCursorHandler.removeCallbacks( null );
            s_m_EndWaitCursorHandler = null;
        }
        if ( null != s_m_WaitCursorDialog && s_m_WaitCursorDialog.isShowing() )
            s_m_WaitCursorDialog.dismiss();
    }

    /**
     * True only while the wait dialog exists and is on screen;
     * my_setProgressBarIndeterminateVisibility uses it to avoid showing two busy indicators.
     */
    protected static boolean isShowingWaitCursor()
    {
        return null != s_m_WaitCursorDialog && s_m_WaitCursorDialog.isShowing();
    }


    /**
     * Posts the close to the current thread's looper so it runs after the code now executing; does
     * nothing when no wait dialog is showing or a close is already pending. The new Handler binds
     * to the calling thread, so this must be called on a thread with a looper.
     */
    protected static void ensureWaitCursorClosedDelayed()
    {
        if ( null != s_m_WaitCursorDialog && s_m_WaitCursorDialog.isShowing() )
        {
            if ( null == s_m_EndWaitCursorHandler )
            {
                s_m_EndWaitCursorHandler = new Handler();

                Runnable runnableClose = new Runnable() {
                    @Override
                    public void run() {
                        ensureWaitCursorClosed();
                    }
                };

                s_m_EndWaitCursorHandler.post( runnableClose );
            }
        }
    }

    /**
     * Builds the display info on first use and returns the same object until resetDisplayMetrics
     * is called.
     */
    protected DisplayMetricsInfo getDisplayMetrics()
    {
        if ( m_DisplayMetrics == null ) {
            m_DisplayMetrics = new DisplayMetricsInfo(this);
        }
        return m_DisplayMetrics;
    }

    /**
     * Forces getDisplayMetrics to build a fresh object, for example after rotation changes which
     * values are current.
     */
    protected void resetDisplayMetrics()
    {
        m_DisplayMetrics = null;
    }

    /**
     * Display sizes in pixels, with width and height stored in portrait order and swapped back
     * through currentWidth and currentHeight; the measured canvas and tab sizes live in the static
     * arrays of the outer class so all instances share them.
     */
    public class DisplayMetricsInfo
    {
        /**
         * widthPx is the portrait width (the shorter side on a typical phone) and heightPx the
         * portrait height, whatever the current rotation.
         */
        int widthPx  = 0;
        int heightPx = 0;
        float xDpi   = 0.0f;
        float yDpi   = 0.0f;
        float density       = 1.0f;
        float scaledDensity = 1.0f;
        boolean portrait    = true;
        Context context;
        /**
         * Aliases filled with the same current values, kept for callers that read them under other
         * names.
         */
        int clientWidth, clientHeight, width, height, widthPixels, heightPixels, orientation;
        float dpi, defaultTextSize, minTextSize;
        boolean hasTouchScreen, fixedRoot;

        DisplayMetricsInfo(Context pContext)
        {
            // Must be built from a live activity: the constructor calls getWindow and getResources
            // of the enclosing activity.
            this.context = pContext;
            int rotationOfDisplay = getWindow().getWindowManager().getDefaultDisplay().getRotation();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            Configuration c = getResources().getConfiguration();
            float densityDpi = c.densityDpi;
            float fontScale = c.fontScale;
            // density = densityDpi / 160 and scaledDensity = density × fontScale; for example 480
            // dpi with font scale 1.15 gives density 3.0 and scaledDensity 3.45.
            scaledDensity = (density = densityDpi / 160.0f) * fontScale;

            // rotation 0 and 2 (0 and 180 degrees) are portrait
            if (rotationOfDisplay != 0 && rotationOfDisplay != 2) {
                // landscape
                widthPx         = displayMetrics.heightPixels;
                // In landscape the display reports, say, 2400×1080, so this branch stores widthPx
                // 1080 and heightPx 2400 and swaps the dpi values in the same way, keeping
                // portrait order.
                heightPx        = displayMetrics.widthPixels;
                xDpi            = displayMetrics.ydpi;
                yDpi            = displayMetrics.xdpi;
                portrait        = false;
            } else {
                // portrait
                widthPx         = displayMetrics.widthPixels;
                heightPx        = displayMetrics.heightPixels;
                xDpi            = displayMetrics.xdpi;
                yDpi            = displayMetrics.ydpi;
            }
            // currentWidth and currentHeight turn the portrait pair back into the current
            // orientation, so in the landscape example width is 2400 and height 1080.
            clientWidth = width = widthPixels = currentWidth();
            clientHeight = height = heightPixels = currentHeight();
            dpi = densityDpi;
            // 0 for portrait and 1 for landscape, the index used for every measured array.
            orientation = orientationIndex();
            hasTouchScreen = c.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
            TextView textView = new TextView( pContext );
            // Text sizes are stored in sp: the pixel size divided by scaledDensity, so 42 px at
            // 3.0 gives 14.
            defaultTextSize = textView.getTextSize() / scaledDensity;
            textView.setTextAppearance( android.R.style.TextAppearance_Small );
            minTextSize = textView.getTextSize() / scaledDensity;
            // Saved tab heights are read from preferences while the portrait entry is still -1;
            // once a value is loaded the static array keeps it for the rest of the process.
            if ( m_TabHeight_Saved [0]==-1 ) {
                loadTabHeights();
            }
        }

        /**
         * Measured top margin when known, otherwise a 25 dp estimate, for example 66 px at density
         * 2.625.
         */
        private int topMarginAndPadding() {
            if ( m_TopMarginAndPadding_Measured != -1 ) {
                return m_TopMarginAndPadding_Measured;
            }
            return getDpToPx( 25.0f );
        }

        /**
         * A missing key yields -1, the same marker used for unknown heights.
         */
        private void loadTabHeights() {
            String key_TabHeight_Portrait = "TabHeight_Portrait";
            String key_TabHeight_Landscape = "TabHeight_Landscape";
            SharedPreferences settings = context.getSharedPreferences( "MobileTogetherSettingsTabHeight", 0 );
            m_TabHeight_Saved[0] = settings.getInt( key_TabHeight_Portrait, -1 );
            m_TabHeight_Saved[1] = settings.getInt( key_TabHeight_Landscape, -1 );
        }

        /**
         * Writes both orientations at once with a synchronous commit; setTabHeight only calls this
         * when a value changed.
         */
        private void saveTabHeights() {
            String key_TabHeight_Portrait = "TabHeight_Portrait";
            String key_TabHeight_Landscape = "TabHeight_Landscape";
            SharedPreferences settings = context.getSharedPreferences( "MobileTogetherSettingsTabHeight", 0 );
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt( key_TabHeight_Portrait, m_TabHeight_Saved[0] );
            editor.putInt( key_TabHeight_Landscape, m_TabHeight_Saved[1] );
            editor.commit();
        }

        /**
         * pHasTitleBar does not affect the width; a measured canvas width for the orientation
         * wins, otherwise the full current width is returned.
         */
        int getAvailableWidth( final boolean pHasTabs, final boolean pHasTitleBar )
        {
            final int idx = orientationIndex();
            if ( pHasTabs )
            {
                if ( m_XCanvasWithTabs_Measured[idx] != -1 ) {
                    return m_XCanvasWithTabs_Measured[idx];
                }
                return currentWidth() - noOffset();
            }
            if ( m_XCanvas_Measured[idx] != -1 ) {
                return m_XCanvas_Measured[idx];
            }
            return currentWidth() - noOffset();
        }

        /* ********************************************************************************************
         * Height of the canvas depending on active TitleBar/ActionBar and tab control
         * @param pHasTabs determines if tab control is active
         * @param pHasTitleBar determines if title bar is active
         * ******************************************************************************************** */
        int getAvailableHeight( final boolean pHasTabs, final boolean pHasTitleBar )
        {
            // Measured heights win; otherwise the height is computed. Example before API 30 with
            // title bar and tabs: 2400 − action bar 168 − top margin 75 − tab 96 = 2061. From API
            // 30 the window height already excludes the system bars, so the top margin is not
            // subtracted.
            final int idx = orientationIndex();
            if ( pHasTabs )
            {
                if ( pHasTitleBar )
                {
                    if ( m_YCanvasWithTabs_Measured[idx] != -1 ) {
                        return m_YCanvasWithTabs_Measured[idx];
                    }
                    final int sdk = Build.VERSION.SDK_INT;
                    // From API 30 the base is the window bounds minus system bar insets; below it
                    // is the full current display height.
                    int height = ( sdk >= 30 ? getCurrentHeightForCanvasYOnAndroid11() : currentHeight() )
                            - measureActionBarHeight( idx );
                    if ( sdk < 30 ) {
                        height -= topMarginAndPadding();
                    }
                    // Tabs are subtracted last, using the fallback chain in tabHeight when no tab
                    // height is measured.
                    return height - tabHeight( idx );
                }
                else
                {
                    if ( m_YCanvasWithTabsNoTitleBar_Measured[idx] != -1 ) {
                        return m_YCanvasWithTabsNoTitleBar_Measured[idx];
                    }
                    final int sdk = Build.VERSION.SDK_INT;
                    int height = sdk >= 30 ? getCurrentHeightForCanvasYOnAndroid11() : currentHeight();
                    if ( sdk < 30 ) {
                        height -= topMarginAndPadding();
                    }
                    return height - tabHeight( idx );
                }
            }
            if ( pHasTitleBar )
            {
                if ( m_YCanvas_Measured[idx] != -1 ) {
                    return m_YCanvas_Measured[idx];
                }
                final int sdk = Build.VERSION.SDK_INT;
                int height = ( sdk >= 30 ? getCurrentHeightForCanvasYOnAndroid11() : currentHeight() )
                        - measureActionBarHeight( idx );
                // Without tabs only the action bar and, before API 30, the top margin are taken
                // off.
                return sdk < 30 ? height - topMarginAndPadding() : height;
            }
            if ( m_YCanvasNoTitleBar_Measured[idx] != -1 ) {
                return m_YCanvasNoTitleBar_Measured[idx];
            }
            final int sdk = Build.VERSION.SDK_INT;
            int height = sdk >= 30 ? getCurrentHeightForCanvasYOnAndroid11() : currentHeight();
            // No title bar and no tabs: only the pre-API-30 top margin is subtracted from the base
            // height.
            return sdk < 30 ? height - topMarginAndPadding() : height;
        }

        /**
         * These aliases all go through getAvailableWidth or getAvailableHeight, so they share its
         * measured-or-computed rule.
         */
        int getUsableWidth( final boolean pHasTabs, final boolean pHasTitleBar ) { return getAvailableWidth( pHasTabs, pHasTitleBar ); }

        int getViewWidth( final boolean pHasTabs, final boolean pHasTitleBar ) { return getAvailableWidth( pHasTabs, pHasTitleBar ); }

        int getViewHeight( final boolean pHasTabs, final boolean pHasTitleBar ) { return getAvailableHeight( pHasTabs, pHasTitleBar ); }

        int getTabBarHeight() { return getTabHeight(); }

        int getTopInset() { return topMarginAndPadding(); }

        int getTabHeight() {
            return tabHeight( orientationIndex() );
        }

        /**
         * From API 30 the window width minus the left and right system bar insets; before that the
         * default display's width in pixels.
         */
        int getScreenWidth() {
            if ( Build.VERSION.SDK_INT >= 30 ) {
                // Taking insets into account is important here to match
                // the full size of the main app window
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                return windowMetrics.getBounds().width() - insets.left - insets.right;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( metrics );
            return metrics.widthPixels;
        }

        /**
         * Same rule as getScreenWidth for the vertical axis: window height minus top and bottom
         * system bar insets from API 30.
         */
        int getScreenHeight() {
            if ( Build.VERSION.SDK_INT >= 30 ) {
                // Taking insets into account is important here to match
                // the full size of the main app window
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                return windowMetrics.getBounds().height() - insets.top - insets.bottom;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( metrics );
            return metrics.heightPixels;
        }

        /**
         * Screen size for the given orientation: the physical size in pixels, or else the
         * measured canvas size of that orientation, falling back to the physical size.
         */
        int getScreenWidth( final boolean pLandscape, final boolean pPhysical )
        {
            // Index 1 selects the landscape entries of the measured arrays.
            final int idx = pLandscape ? 1 : 0;
            if ( !pPhysical && m_XCanvas_Measured[idx] != -1 ) {
                return m_XCanvas_Measured[idx];
            }
            // Landscape width is the portrait height: with widthPx 1080 and heightPx 2400, the
            // landscape width is 2400.
            return pLandscape ? heightPx : widthPx;
        }

        int getScreenHeight( final boolean pLandscape, final boolean pPhysical )
        {
            final int idx = pLandscape ? 1 : 0;
            if ( !pPhysical && m_YCanvas_Measured[idx] != -1 ) {
                return m_YCanvas_Measured[idx];
            }
            // Mirror of getScreenWidth: landscape height is the portrait width, 1080 in the same
            // example.
            return pLandscape ? widthPx : heightPx;
        }

        /**
         * Rounds to the nearest whole dpi: 403.4 gives 403, 403.5 gives 404.
         */
        int getXDpi() {
            return (int) ( xDpi + 0.5f );
        }

        int getYDpi() {
            return (int) ( yDpi + 0.5f );
        }

        int getWidth() {
            return currentWidth();
        }

        int getWidthPixels() { return currentWidth(); }

        int getHeightPixels() { return currentHeight(); }

        int getWindowWidth() { return getScreenWidth(); }

        int getWindowHeight() { return getScreenHeight(); }

        int getHeight() {
            return currentHeight();
        }

        /* ********************************************************************************************
         * Insets of the window: the display cutout (safe area) or the system bars
         * @param pEnd right or bottom instead of left or top
         * @param pSafe display cutout instead of system bars
         * ******************************************************************************************** */
        int getHorizontalInset( final boolean pEnd, final boolean pSafe ) {
            // Values come from windowInsets, so they are 0 before API 30.
            final Insets insets = windowInsets( pSafe );
            return pEnd ? insets.right : insets.left;
        }

        int getVerticalInset( final boolean pEnd, final boolean pSafe ) {
            final Insets insets = windowInsets( pSafe );
            return pEnd ? insets.bottom : insets.top;
        }

        /**
         * Below API 30 no inset data is read and Insets.NONE is returned; otherwise the display
         * cutout or the system bar insets are returned, ignoring whether the bars are visible.
         */
        private Insets windowInsets( final boolean pSafe ) {
            if ( Build.VERSION.SDK_INT < 30 ) {
                return Insets.NONE;
            }
            WindowInsets windowInsets = getWindowManager().getCurrentWindowMetrics().getWindowInsets();
            return windowInsets.getInsetsIgnoringVisibility( pSafe ? WindowInsets.Type.displayCutout() : WindowInsets.Type.systemBars() );
        }

        int orientationIndex() {
            return portrait ? 0 : 1;
        }

        /**
         * Swaps the stored portrait pair back into the current orientation.
         */
        int currentHeight() {
            return portrait ? heightPx : widthPx;
        }

        int currentWidth() {
            return portrait ? widthPx : heightPx;
        }

        /**
         * True only when a tab height was measured for the current orientation in this process; a
         * height loaded from preferences does not count.
         */
        boolean hasTabHeight() {
            return m_TabHeight_Measured[orientationIndex()]!=-1;
        }

        boolean hasTabBarHeight() { return hasTabHeight(); }

        /**
         * Fallback chain for the tab height: measured for this orientation, then saved for it,
         * then measured for the other orientation, then 96 px.
         */
        int tabHeight( final int pIdx )
        {
            if ( m_TabHeight_Measured[pIdx] != -1 ) {
                return m_TabHeight_Measured[pIdx];
            }
            if ( m_TabHeight_Saved[pIdx] != -1 ) {
                return m_TabHeight_Saved[pIdx];
            }
            if ( m_TabHeight_Measured[(pIdx==0) ? 1 : 0] != -1 ) {
                return m_TabHeight_Measured[(pIdx==0) ? 1 : 0];
            }
            return 96;
        }

        /**
         * Stores the measured height for the current orientation, recomputes the canvas sizes, and
         * writes preferences only when the value differs from the saved one, so repeated layouts
         * do not write each time.
         */
        public void setTabHeight( int pHeight )
        {
            final int idx = orientationIndex();
            m_TabHeight_Measured[idx] = pHeight;
            updateCanvasSizes( idx );
            if ( m_TabHeight_Saved[idx] != pHeight )
            {
                m_TabHeight_Saved[idx] = pHeight;
                saveTabHeights();
            }
        }

        public void setTabBarHeight( int pHeight ) { setTabHeight( pHeight ); }

        /**
         * A new top margin changes the canvas heights, so they are recomputed for the current
         * orientation.
         */
        public void setTopMarginAndPadding( int pTopMarginAndPadding )
        {
            m_TopMarginAndPadding_Measured = pTopMarginAndPadding;
            updateCanvasSizes( orientationIndex() );
        }

        int getActionBarHeight() {
            return measureActionBarHeight( orientationIndex() );
        }

        /* ********************************************************************************************
         * Update canvas size constants once action bar, margins and tab height have been measured
         * @param pIdx index of either portrait or landscape measure
         * ******************************************************************************************** */
        private void updateCanvasSizes( int pIdx )
        {
            // Canvas heights are only fixed once the action bar, side margin and tab height are
            // all known. Example: 2400 − 168 − 75 = 2157 with title bar, 2157 − 96 = 2061 with
            // tabs, 2157 + 168 = 2325 without title bar, 2061 + 168 = 2229 with tabs and no title
            // bar.
            if ( ( -1 != m_ActionBarHeight_Measured[pIdx] )
                 && ( -1 != m_LeftRightMarginAndPadding_Measured )
                 && ( -1 != m_TabHeight_Measured[pIdx] ) )
            {
                final int yMax = currentHeight();
                final int measureActionBarHeight = measureActionBarHeight( pIdx );
                m_YCanvas_Measured [pIdx] = yMax - measureActionBarHeight - topMarginAndPadding();
                m_YCanvasWithTabs_Measured[pIdx] = m_YCanvas_Measured[pIdx] - tabHeight( pIdx );
                m_YCanvasNoTitleBar_Measured[pIdx] = m_YCanvas_Measured[pIdx] + measureActionBarHeight;
                m_YCanvasWithTabsNoTitleBar_Measured[pIdx] = m_YCanvasWithTabs_Measured[pIdx] + measureActionBarHeight;
            }
        }

        /**
         * Resolves the theme's action bar size once per orientation and caches it in pixels; if
         * the theme cannot resolve the attribute the entry stays -1.
         */
        private int measureActionBarHeight( final int pIdx )
        {
            if ( m_ActionBarHeight_Measured[pIdx] == -1 )
            {
                TypedValue value = new TypedValue();
                if ( getTheme().resolveAttribute( android.R.attr.actionBarSize, value, true ) ) {
                    m_ActionBarHeight_Measured[pIdx] =
                            TypedValue.complexToDimensionPixelSize( value.data, getResources().getDisplayMetrics() );
                }
            }
            return m_ActionBarHeight_Measured[pIdx];
        }

        /**
         * Width offset subtracted in getAvailableWidth; it is 0, so the computed width equals the
         * full current width.
         */
        private int noOffset() {
            return 0;
        }
    }

    /**
     * Shared by every instance so a value measured in one activity helps the next; -1 means
     * unknown in all of these arrays.
     */
    private static final int m_TabHeight_Saved  [] = { -1, -1 };
    private static final int m_TabHeight_Measured  [] = { -1, -1 };
    // m_ActionBarHeight_Measured[portrait ? 0 : 1]
    private static final int m_ActionBarHeight_Measured[] = { -1, -1 };
    protected static int m_TopMarginAndPadding_Measured = -1;
    private   static int m_LeftRightMarginAndPadding_Measured = -1;

    /**
     * Measured canvas sizes per orientation; while an entry is -1 the getters compute a value from
     * the display size.
     */
    private static final int m_XCanvas_Measured  [] = { -1, -1 };
    private static final int m_YCanvas_Measured  [] = { -1, -1 };
    private static final int m_XCanvasWithTabs_Measured   [] = { -1, -1 };
    private static final int m_YCanvasWithTabs_Measured   [] = { -1, -1 };
    private static final int m_YCanvasNoTitleBar_Measured [] = { -1, -1 };
    private static final int m_YCanvasWithTabsNoTitleBar_Measured [] = { -1, -1 };

    /**
     * Window height minus top and bottom system bar insets from API 30; returns 0 below it, and
     * the callers shown only use it at API 30 or above.
     */
    int getCurrentHeightForCanvasYOnAndroid11() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();

            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            int insetsHeight = insets.top + insets.bottom;
            return windowMetrics.getBounds().height() - insetsHeight;
        }
        return 0;
    }

    /**
     * Rounds to the nearest pixel: 25 dp at density 2.625 is 65.625, plus 0.5 gives 66.
     */
    public int getDpToPx( float pDp )
    {
        return (int) ( pDp * getDisplayMetrics().density + 0.5f );
    }

    /**
     * Inverse of getDpToPx with the same rounding: 66 px at 2.625 gives 25.
     */
    int getPxToDp( float pPx )
    {
        return (int) ( pPx / getDisplayMetrics().density + 0.5f );
    }

    /**
     * Reads the scaled density once and reuses the static cache until onCreate resets it.
     */
    float getPxToSp( float pPx )
    {
        if ( m_nScaledDensity == -1.0f ) {
            m_nScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return pPx / m_nScaledDensity;
    }

    float getSpToPx( float pSp )
    {
        if ( m_nScaledDensity == -1.0f ) {
            m_nScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return pSp * m_nScaledDensity;
    }

    /**
     * Rounds half up: 14 sp at scaled density 3.45 is 48.3, plus 0.5 truncates to 48.
     */
    public int getSpToPxInt( float pSp )
    {
        return (int) ( getSpToPx( pSp ) + 0.5 );
    }

    /**
     * Label color from the most recently built or loaded color set.
     */
    public static int GetLabelTextColor() {
        return s_m_LabelTextColor;
    }

    /* ********************************************************************************************
     * Used for Action Bar: Force Android.OS to show some wait-cursor.
     * ******************************************************************************************** */

    protected void my_setProgressBarIndeterminateVisibility( boolean pShow )
    {
        // Avoid conflicts with the waitcursor dialog
        if ( pShow && isShowingWaitCursor() ) return;

        // Showing arms a delayed timer so short tasks never show the spinner; hiding cancels the
        // timer and clears the spinner.
        if (pShow)
        {
            startProgressBarTimer();
        }
        else stopProgressBarTimer();
    }

    private Handler m_ProgressBarTimerHandler = null;
    private Runnable m_ProgressBarTimerRunnable = null;

    /**
     * A second call while a timer is pending does nothing, so only one spinner timer runs per
     * activity.
     */
    void startProgressBarTimer()
    {
        if  ( m_ProgressBarTimerHandler != null && m_ProgressBarTimerRunnable != null )
        {
            return;
        }

        // The handler belongs to the calling thread's looper, so the spinner is shown on that
        // thread.
        m_ProgressBarTimerHandler = new Handler();
        // show the progress bar only if the task takes longer than PROGRESSBAR_TIMER_MS
        m_ProgressBarTimerRunnable = () -> {
            // The flag is set before the menu is invalidated so the rebuilt menu in
            // onCreateOptionsMenu contains the spinner item.
            m_bIsSupportProgressBarIndeterminateVisibility = true;
            setProgressBarIndeterminateVisibility(true);
            myInvalidateOptionsMenu();
        };
        // The spinner appears only if stopProgressBarTimer has not run within 200 ms.
        m_ProgressBarTimerHandler.postDelayed( m_ProgressBarTimerRunnable, PROGRESSBAR_TIMER_MS );
    }

    /**
     * Rebuilds the menu only if the spinner had been shown, skips window calls while finishing,
     * and cancels a pending timer; it is also called from onDestroy.
     */
    void stopProgressBarTimer()
    {
        if ( m_bIsSupportProgressBarIndeterminateVisibility && !isFinishing() )
            myInvalidateOptionsMenu();
        m_bIsSupportProgressBarIndeterminateVisibility = false;
        if ( !isFinishing() ) setProgressBarIndeterminateVisibility( false );
        if ( m_ProgressBarTimerHandler != null )
            m_ProgressBarTimerHandler.removeCallbacks( m_ProgressBarTimerRunnable );
        m_ProgressBarTimerHandler = null;
        m_ProgressBarTimerRunnable = null;
    }

    /**
     * Thin wrapper so all menu rebuilds go through one place.
     */
    void myInvalidateOptionsMenu()
    {
        super.invalidateOptionsMenu();
    }

    /* ********************************************************************************************
     * Static helpers
     * ******************************************************************************************** */

    static void CheckRunninWorkflowHandling( MobileTogetherActivityBase pActivity, WorkflowEndMode pEndMode )
    {
        // Only the working activity is affected; other activities return without change.
        // k_EndWorkflow ends the workflow, k_MinimizeWorkflow minimizes it, and any other mode
        // with an active workflow key raises an assertion toast and then ends it.
        if ( pActivity instanceof MobileTogetherWorkingActivity )
        {
            if ( pEndMode == WorkflowEndMode.k_EndWorkflow )
            {
                ( (MobileTogetherWorkingActivity) pActivity ).endWorkflow( false );
            }
            else if ( pEndMode == WorkflowEndMode.k_MinimizeWorkflow )
            {
                ( (MobileTogetherWorkingActivity) pActivity ).minimizeWorkflow( true );
            }
            else
            {
                MobileTogetherWorkingActivity workingActivity = (MobileTogetherWorkingActivity) pActivity;
                if ( workingActivity.m_nWorkflowKey != s_m_k_nInvalidWorkflowKey )
                {
                    MobileTogetherAssertFailed( "Undefined handling of running solution" );
                    workingActivity.endWorkflow( false );
                }
            }
        }
    }

    /**
     * Deletes everything inside the temp directory but keeps the directory itself, then forgets
     * the cached temp paths so the next getter recreates the subfolders.
     */
    static void DeleteMobileTogetherTempDirectoryContent()
    {
        String sTempDirectory = GetMobileTogetherTempFileDirectory();
        if ( sTempDirectory != null )
        {
            deleteRecursive( new File( sTempDirectory ), true );
        }
        s_m_sTemporaryDirectory = null;
        s_m_sTemporaryAttachmentDirectory = null;
        s_m_sTemporaryDataToOpenDirectory = null;
    }

    /**
     * Creates missing parent folders too; the mkdirs result is not checked, and the path is
     * returned unchanged for chaining.
     */
    static String EnsureDirExists( String sDirectory )
    {
        File file = new File( sDirectory );
        if ( !file.exists() )
        {
            file.mkdirs();
        }
        return sDirectory;
    }

    /**
     * The first call tries to load the native library through the given API and shows any returned
     * error as a long toast if a context exists; later calls do nothing.
     */
    private static void EnsureNdkLibraryLoaded( MobileTogetherCoreAPI api )
    {
        if ( !s_m_bNdkLibraryLoaded )
        {
            String sError = api.tryLoadNativeLibrary();
            if ( sError != null && s_m_oApplicationContext != null )
            {
                Toast.makeText( s_m_oApplicationContext, sError, Toast.LENGTH_LONG ).show();
            }
            s_m_bNdkLibraryLoaded = true;
        }
    }

    /**
     * Synchronized so two threads cannot both install; the handler is installed once, and only
     * when the core API reports an intermediate build.
     */
    static synchronized void EnsureUncaughtExceptionHandler()
    {
        if ( s_m_UEH == null && GetApiWithoutWorkflow().IsIntermediateBuild() )
        {
            s_m_UEH = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException( Thread thread, Throwable ex )
                {
                    // Without an application context no report is started; only a log line is
                    // written.
                    if ( s_m_oApplicationContext != null )
                    {
                        StringWriter stackWriter = new StringWriter();
                        ex.printStackTrace( new PrintWriter( stackWriter ) );
                        String sCause;
                        String sCauseStack;
                        if ( ex.getCause() != null )
                        {
                            StringWriter causeWriter = new StringWriter();
                            PrintWriter causePrintWriter = new PrintWriter( causeWriter );
                            ex.getCause().printStackTrace( causePrintWriter );
                            sCause = ex.getCause().toString();
                            sCauseStack = causeWriter.toString();
                        }
                        else
                        {
                            sCause = "";
                            sCauseStack = "";
                        }
                        // The report holds OS version, device, build date, app version, the stack
                        // trace, the cause with its own trace, and the last log lines from
                        // getLogCat.
                        String sReport = "OS version: " + AppSettings.getAndroidVersion() + "\nManufacturer: " + AppSettings.getDevice() + "\nBuildDate: " + AppSettings.getBuildDate()
                                + "\nVersion: " + s_m_sClientVersion + "\n\n\nStack:\n"
                                + stackWriter.toString() + "\n\n\nCause: " + sCause + "\nCauseStack:\n" + sCauseStack + "\n\n\nLogcat:\n"
                                + getLogCat();
                        String[] recipients = { "developer@mail.example" };
                        // The mail intent carries the report as body; FLAG_ACTIVITY_NEW_TASK is
                        // needed because it is started from the application context, not from an
                        // activity.
                        Intent intent = new Intent( "android.intent.action.SEND" );
                        intent.setType( "message/rfc822" );
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        intent.putExtra( "android.intent.extra.EMAIL", recipients );
                        intent.putExtra( "android.intent.extra.SUBJECT", "MobileTogether crash" );
                        intent.putExtra( "android.intent.extra.TEXT", sReport );
                        try
                        {
                            s_m_oApplicationContext.startActivity( intent );
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.e( "MTActivityBase", "No application context set" );
                    }
                    // Passes the exception on to the handler that was installed before, so its
                    // handling still follows the report.
                    Thread.UncaughtExceptionHandler defaultUEH = s_m_DefaultUEH;
                    if ( defaultUEH != null )
                    {
                        defaultUEH.uncaughtException( thread, ex );
                    }
                }
            };
            // The previous default must be captured before replacing it, or the chaining above
            // would find only this handler.
            s_m_DefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler( s_m_UEH );
        }
    }

    /**
     * All static API access goes through here so the native library load is attempted first.
     */
    protected static MobileTogetherCoreAPI GetApiWithoutWorkflow()
    {
        MobileTogetherCoreAPI api = s_m_k_oApiWithoutWorkflow;
        EnsureNdkLibraryLoaded( api );
        return api;
    }

    // an RGB value of 1000 marks a transparent color
    static int GetColorFromRGB( int[] arrRGB )
    {
        // Red 1000 marks transparency and yields a color with alpha 0; for example {255, 128, 0}
        // gives the opaque color 0xFFFF8000, and {1000, 0, 0} gives fully transparent.
        int red = arrRGB[0];
        return red == 1000 ? Color.argb( 0, 0, 0, 0 ) : Color.rgb( red, arrRGB[1], arrRGB[2] );
    }

    /**
     * Returns the app's private files directory with a trailing separator; without a context it
     * returns an empty string, so paths built on it become relative, such as "Temp/".
     */
    static String GetDeviceDirectoryBase()
    {
        String sDirectory;
        if ( s_m_oApplicationContext == null )
        {
            LogE( "MobileTogetherActivityBase", "GetDeviceDirectoryDefault: Application context is null" );
            sDirectory = "";
        }
        else
        {
            sDirectory = s_m_oApplicationContext.getFilesDir().getAbsolutePath() + File.separator;
        }
        return sDirectory;
    }

    /**
     * Built and created once per process, then served from the static cache.
     */
    static String GetDeviceDirectorySolutionFiles()
    {
        if ( s_m_sSolutionFilesDirectory == null )
        {
            s_m_sSolutionFilesDirectory = GetDeviceDirectoryBase() + "SolutionFiles";
            File file = new File( s_m_sSolutionFilesDirectory );
            if ( !file.exists() )
            {
                file.mkdirs();
            }
        }
        return s_m_sSolutionFilesDirectory;
    }

    /**
     * Subfolder of the temp directory; the trailing separator lets callers append file names
     * directly.
     */
    static String GetMobileTogetherTempAttachmentDirectory()
    {
        if ( s_m_sTemporaryAttachmentDirectory == null )
        {
            s_m_sTemporaryAttachmentDirectory = EnsureDirExists( GetMobileTogetherTempFileDirectory() + "Attachments" + File.separator );
        }
        return s_m_sTemporaryAttachmentDirectory;
    }

    static String GetMobileTogetherTempDataToOpenDirectory()
    {
        if ( s_m_sTemporaryDataToOpenDirectory == null )
        {
            s_m_sTemporaryDataToOpenDirectory = EnsureDirExists( GetMobileTogetherTempFileDirectory() + "DataToOpen" + File.separator );
        }
        return s_m_sTemporaryDataToOpenDirectory;
    }

    /**
     * Root of the temp tree; DeleteMobileTogetherTempDirectoryContent empties it and clears this
     * cache.
     */
    static String GetMobileTogetherTempFileDirectory()
    {
        if ( s_m_sTemporaryDirectory == null )
        {
            s_m_sTemporaryDirectory = EnsureDirExists( GetDeviceDirectoryBase() + "Temp" + File.separator );
        }
        return s_m_sTemporaryDirectory;
    }

    /**
     * Only finds an unused name; it creates no file. For prefix "img" and suffix ".jpg" it tries
     * "img.jpg", then "img1.jpg", "img2.jpg" and so on. sDirectory must end with a separator
     * because no separator is added.
     */
    static File createShortTempFile( String sPrefix, String sSuffix, String sDirectory )
    {
        int nCounter = 0;
        while ( true )
        {
            String sPath = new StringBuilder().append( sDirectory ).append( sPrefix ).append( nCounter == 0 ? "" : (Object) Integer.valueOf( nCounter ) )
                    .append( sSuffix ).toString();
            File file = new File( sPath );
            if ( !file.exists() )
            {
                return file;
            }
            nCounter++;
        }
    }

    /**
     * Deletes the file or the whole tree, including the root.
     */
    static void deleteRecursive( File file )
    {
        deleteRecursive( file, false );
    }

    /**
     * Children are always removed with their own roots; bKeepRoot only spares the top directory,
     * which DeleteMobileTogetherTempDirectoryContent relies on.
     */
    static void deleteRecursive( File file, boolean bKeepRoot )
    {
        if ( file.isDirectory() )
        {
            File[] files = file.listFiles();
            if ( files != null )
            {
                for ( File child : files )
                {
                    deleteRecursive( child );
                }
            }
        }
        if ( !bKeepRoot )
        {
            file.delete();
        }
    }

    static String getLogCat()
    {
        try
        {
            // Runs logcat for at most the last 300 buffered lines and returns immediately instead
            // of following the log.
            Process process = Runtime.getRuntime().exec( "logcat -d -t 300" );
            BufferedReader reader;
            if ( process != null )
            {
                reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            }
            else
            {
                reader = null;
            }
            if ( reader != null )
            {
                StringBuilder builder = new StringBuilder();
                while ( true )
                {
                    String sLine = reader.readLine();
                    if ( sLine == null )
                    {
                        break;
                    }
                    // Lines are joined with CRLF; an IOException anywhere yields an empty string.
                    builder.append( sLine + "\r\n" );
                }
                reader.close();
                return builder.toString();
            }
        }
        catch ( IOException e ) {}
        return "";
    }

    /* ********************************************************************************************
     * Get string resource from application context
     * @return text-value of requested resource
     * ******************************************************************************************** */

    public static String getResourceString( int pResourceId )
    {
        // Empty string when the context or its resources are missing, so callers never get null
        // from here.
        if ( null == s_m_oApplicationContext )
        {
            LogE( "MobileTogetherActivityBase", "getResourceString: Application context is null" );
            return "";
        }
        Resources oResources = s_m_oApplicationContext.getResources();
        if ( null == oResources )
        {
            LogE( "MobileTogetherActivityBase", "getResourceString: Resource is null"   );
            return "";
        }
        return oResources.getString( pResourceId );
    }

    /**
     * Get English String resources from application context
     * @param kindIds Array of ids
     * @return values as English strings
     */
    public static Object getEnglishKindNames(int[] kindIds)
    {
        // The return type is Object because error paths return an empty String while the normal
        // path returns a String array; the array becomes null if any ID is not found.
        if ( null == s_m_oApplicationContext )
        {
            LogE( "MobileTogetherActivityBase", "getResourceStringForLang: Application context is null" );
            return "";
        }
        Resources oResources = s_m_oApplicationContext.getResources();
        if ( null == oResources )
        {
            LogE( "MobileTogetherActivityBase", "getResourceStringForLang: Resource is null" );
            return "";
        }
        // Remember the current config
        Configuration cfg = new Configuration(oResources.getConfiguration());
        Locale currentLocale = cfg.locale;

        // Create new config
        cfg.locale = new Locale("en");
        // A separate Resources object with an English configuration is used, so the app's own
        // resources and locale are left unchanged.
        Resources resources = new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), cfg);
        String[] englishKindNames = new String[kindIds.length];

        // Get the requested string resources
        try {
            for (int i = 0; i < kindIds.length; i++) {
                // Lookups stop at the first missing ID, which the catch turns into a null result.
                englishKindNames[i] = resources.getString(kindIds[i]);
            }
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
            englishKindNames = null;
        }

        // Restore config
        cfg.locale = currentLocale;
        new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), cfg);

        return englishKindNames;
    }

    /**
     * Get String resource in a given language from application context
     * @param katid ID of string to get
     * @param lang Language in which to get string
     * @return String in the specified language, or empty string
     */
    public static String getResourceStringForLang( int katid, String lang )
    {
        // Returns an empty string when the context is missing or the ID has no entry; the lookup
        // uses a separate Resources object for the given language tag.
        if ( null == s_m_oApplicationContext )
        {
            LogE( "MobileTogetherActivityBase", "getResourceStringForLang: Application context is null" );
            return "";
        }
        Resources oResources = s_m_oApplicationContext.getResources();
        if ( null == oResources )
        {
            LogE( "MobileTogetherActivityBase", "getResourceStringForLang: Resource is null" );
            return "";
        }
        String sResult = "";

        // Remember the current config
        Configuration cfg = new Configuration(oResources.getConfiguration());
        Locale currentLocale = cfg.locale;

        // Create new config
        cfg.locale = new Locale(lang);
        Resources resources = new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), cfg);

        // Get the requested string resources
        try {
            // A missing string leaves sResult at its empty default.
            sResult = resources.getString(katid);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        // Restore config
        cfg.locale = currentLocale;
        new Resources(oResources.getAssets(), oResources.getDisplayMetrics(), cfg);

        return sResult;
    }

    /**
     * Get the current device language as an ID string
     * @return the current device language: e.g. "en-US"
     */
    static String getLanguage() {
        // Joins language and country with a dash, for example "en-US"; a locale without country
        // gives "en-".
        Locale currentLocale = Locale.getDefault();
        return currentLocale.getLanguage() + "-" + currentLocale.getCountry();
    }

    protected static AppSettings getSettings()
    {
        return AppSettings.getInstance();
    }

    /**
     * Compile-time switches; with IS_LOGGING_ENABLED false, the LogD, LogI, LogE and LogW helpers
     * emit nothing.
     */
    protected static final boolean IS_DUMP_STATISTICS_ENABLED             = false;

    static final boolean IS_METHOD_TRACING_ENABLED                        = false;

    protected static final boolean IS_HOME_DIRECTORY_VISIBLE              = false;

    protected static final boolean IS_LOGGING_ENABLED             = false;

    protected static void LogD( String pClassOrTag, String pMsg )
    {
        if ( IS_LOGGING_ENABLED ) Log.d( pClassOrTag, pMsg );
    }
    protected static void LogI( String pMethodOrTag, String pMsg )
    {
        if ( IS_LOGGING_ENABLED ) Log.i( pMethodOrTag, pMsg );
    }
    public static void LogE( String pMethodOrTag, String pMsg )
    {
        if ( IS_LOGGING_ENABLED ) Log.e( pMethodOrTag, pMsg );
    }
    public static void LogW( String pMethodOrTag, String pMsg )
    {
        if ( IS_LOGGING_ENABLED ) Log.w( pMethodOrTag, pMsg );
    }

    /**
     * The instance variants prefix the tag with the simple class name and the workflow key, for
     * example "...Activity WorkflowKey:42", so log lines can be told apart per workflow.
     */
    void LogD( String pMsg )
    {
        LogD( getClass().getSimpleName() + " WorkflowKey:" + String.valueOf( m_nWorkflowKey ), pMsg );
    }

    protected void LogE( String pMsg )
    {
        LogE( getClass().getSimpleName() + " WorkflowKey:" + String.valueOf( m_nWorkflowKey ), pMsg );
    }

    protected void LogI( String pMsg )
    {
        LogI( getClass().getSimpleName() + " WorkflowKey:" + String.valueOf( m_nWorkflowKey ), pMsg );
    }

    void LogW( String pMsg )
    {
        LogW( getClass().getSimpleName() + " WorkflowKey:" + String.valueOf( m_nWorkflowKey ), pMsg );
    }

    /**
     * Logs regardless of IS_LOGGING_ENABLED; a null message is skipped.
     */
    public static void MobileTogetherShowLog(String msg)
    {
        if (msg != null)
            Log.i( "Log", msg) ;
    }

    /**
     * Uses the application context, so it can be called from code that has no activity.
     */
    public static void MobileTogetherAssertFailed(String msg)
    {
        Toast.makeText(s_m_oApplicationContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Execution-time markers; both are empty here, so calls cost nothing.
     */
    protected static void MeasureExecutionTimeSectionBegin( String pSectionName ) {}

    protected static void MeasureExecutionTimeSectionEnd() {}

    /* ********************************************************************************************
     * Api access
     * ******************************************************************************************** */

    public MobileTogetherCoreAPI GetApi()
    {
        // The API object is created once per activity with the current workflow key and the native
        // library load is attempted; on later calls the key is copied again because m_nWorkflowKey
        // can change, for example in RestoreInstanceState.
        MobileTogetherCoreAPI api = m_oApiWithWorkflow;
        if ( api == null )
        {
            EnsureNdkLibraryLoaded( m_oApiWithWorkflow = new MobileTogetherCoreAPI( m_nWorkflowKey ) );
        }
        else
        {
            api.m_workflowKey = m_nWorkflowKey;
        }
        return m_oApiWithWorkflow;
    }

    /**
     * Adopts an API object and its key together so GetApi does not overwrite the key with a stale
     * one.
     */
    void SetApi( MobileTogetherCoreAPI pApi )
    {
        m_oApiWithWorkflow = pApi;
        m_nWorkflowKey = pApi.m_workflowKey;
    }

    int GetAppDefaultTheme()
    {
        // Theme precedence: a customized app's theme, then the saved settings theme, then default;
        // default is resolved to the system theme via checkSystemDefaultTheme, so the result can
        // still be -1 if the system mode is undefined.
        int nTheme;
        if ( MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsAppCustomized() )
        {
            nTheme = MobileTogetherAppBase.GetInstance().GetAppTheme();
        }
        else if ( getSettings() != null )
        {
            nTheme = getSettings().getTheme();
        }
        else
        {
            nTheme = k_nTheme_Default;
        }
        if ( nTheme == k_nTheme_Default )
        {
            if ( s_nSystemDefaultTheme < 0 )
            {
                checkSystemDefaultTheme( false );
            }
            nTheme = s_nSystemDefaultTheme;
        }
        return nTheme;
    }

    /**
     * Finds the design of the last initialized file on the current server; null when no file was
     * initialized or there is no current server.
     */
    AppSettings.DesignFile GetDesignData()
    {
        String sDesignFilePath = GetApi().getLastInitializedFilePath();
        if ( sDesignFilePath != null )
        {
            AppSettings.ServerEntry iServerEntry = getSettings().getCurrentServer();
            if ( iServerEntry != null )
            {
                return iServerEntry.findFileByPath( sDesignFilePath );
            }
        }
        return null;
    }

    boolean[] GetDeviceCapabilities()
    {
        // Filling the capabilities also refreshes the control colors, since initDeviceInfos ends
        // with initRGBValuesOfControls.
        initDeviceInfos();
        return s_m_arrDeviceCapabilities;
    }

    protected int[] GetRGBValuesOfControls()
    {
        // Slot 0 holds the colors of the activity's current theme, rebuilt when the theme object
        // changes.
        initRGBValuesOfControls();
        return s_m_arrRGBValuesOfControls[0];
    }

    protected int[] GetRGBValuesOfControls( int nTheme )
    {
        // Default is mapped to light or dark by the system setting before the slot is picked, so
        // slot 0 is never indexed from here.
        if ( nTheme == k_nTheme_Default )
        {
            if ( isSystemLightTheme() )
            {
                nTheme = k_nTheme_Light;
            }
            else
            {
                nTheme = k_nTheme_Dark;
            }
        }
        int[] arrValues = s_m_arrRGBValuesOfControls[nTheme];
        if ( arrValues != null )
        {
            return arrValues;
        }
        // A missing slot is loaded from saved colors; for example theme 2 with slot 2 empty calls
        // AppSettings.loadColors(this, 2). The label color is refreshed only when the loaded array
        // is complete.
        s_m_arrRGBValuesOfControls[nTheme] = AppSettings.loadColors( this, nTheme );
        int[] tmpColors = s_m_arrRGBValuesOfControls[nTheme];
        if ( tmpColors != null && tmpColors.length >= RGB_VALUES_OF_CONTROL_COUNT )
        {
            s_m_LabelTextColor = Color.rgb( tmpColors[15], tmpColors[16], tmpColors[17] );
        }
        int[] loadedColors = s_m_arrRGBValuesOfControls[nTheme];
        if ( loadedColors != null )
        {
            return loadedColors;
        }
        // If nothing was saved for that theme, the current theme's colors are used.
        return GetRGBValuesOfControls();
    }

    int GetRGBValuesTheme( AppSettings.DesignFile design )
    {
        // A design's own non-default theme overrides the app's default theme.
        if ( design != null && design.getTheme() != k_nTheme_Default )
        {
            return design.getTheme();
        }
        return GetAppDefaultTheme();
    }

    protected AppSettings.ServerEntry GetServerToChangePassword()
    {
        return m_ServerToChangePassword;
    }

    protected void SetServerToChangePassword( AppSettings.ServerEntry pServer )
    {
        m_ServerToChangePassword = pServer;
    }

    protected void SetServerNameToHandle( String pServerName )
    {
        m_sServerNameToHandle = pServerName;
    }

    void GoBackToSolutionsOverview()
    {
        // Starts the overview activity first if it does not exist, passing its saved view state;
        // then every activity other than the overview clears the working instance and finishes.
        if ( !MobileTogetherActivity.IsCreated() )
        {
            Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity( s_m_oApplicationContext );
            if ( intent != null )
            {
                intent.putExtra( "ViewState", MobileTogetherActivity.s_m_oRecreationBundle );
                startActivity( intent );
            }
        }
        if ( !IsSolutionsOverview() )
        {
            MobileTogetherWorkingActivity.clearInstance();
            finish();
        }
    }

    boolean IsTelephonyAvailable()
    {
        // Capability indices: 0 telephony, 1 SMS, 2 camera, 3 location, 4 NFC; see
        // initDeviceInfos.
        return GetDeviceCapabilities()[0];
    }

    boolean IsSMSAvailable()
    {
        return GetDeviceCapabilities()[1];
    }

    boolean IsCameraAvailable()
    {
        return GetDeviceCapabilities()[2];
    }

    boolean IsGeolocationAvailable()
    {
        return GetDeviceCapabilities()[3];
    }

    boolean IsNFCAvailable()
    {
        return GetDeviceCapabilities()[4];
    }

    boolean IsSolutionsOverview()
    {
        // Only the overview activity type counts; subclasses of it also count.
        return this instanceof MobileTogetherActivity;
    }

    void RestartCustomizedApp()
    {
        String sAppClassName = MobileTogetherAppBase.GetInstance().getClassName();
        // The main activity is looked up in the app class's package, for example "a.b.App" gives
        // "a.b.MainActivity"; if no such class exists the playback test runs are cleared.
        String sMainActivityClassName = sAppClassName.substring( 0, sAppClassName.lastIndexOf( "." ) + 1 ) + "MainActivity";
        try
        {
            Class<?> clazz = Class.forName( sMainActivityClassName );
            startActivity( new Intent( s_m_oApplicationContext, clazz ) );
        }
        catch ( ClassNotFoundException e )
        {
            e.printStackTrace();
            GetApi().ClearPlaybackTestRuns();
        }
    }

    void SetCustomizedDesignFileContent( boolean bOverwrite, String sAdditionalData )
    {
        try
        {
            InputStream stream = getResources().openRawResource( MobileTogetherAppBase.GetInstance().GetResourceID_DesignFileContent() );
            if ( stream != null )
            {
                // Reads the raw resource in one call of available() bytes and only proceeds when
                // that many bytes were read.
                int nAvailable = stream.available();
                byte[] arrContent = new byte[nAvailable];
                if ( stream.read( arrContent ) == nAvailable )
                {
                    AppSettings.ServerEntry iServerEntry = getSettings().getCurrentServer();
                    if ( iServerEntry != null )
                    {
                        AppSettings.DesignFile design = iServerEntry.findFileByPath( MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath() );
                        if ( design != null )
                        {
                            String sFileData = iServerEntry.getFileData( design );
                            // The core API merges the packaged content into the stored file data
                            // for the app's workflow, and the result is written back under the
                            // deployment path.
                            String sNewFileData = GetApiWithoutWorkflow().SetCustomizedAppDesignFileContent( sFileData, arrContent,
                                    MobileTogetherAppBase.GetInstance().GetWorkflowID(), sAdditionalData, bOverwrite );
                            iServerEntry.setFileData( MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath(), sNewFileData );
                        }
                    }
                }
                stream.close();
            }
        }
        catch ( Resources.NotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    protected void UpdateDesignFiles( long pNumberOfDesignFiles, boolean bRemoveObsolete )
    {
        // A negative count means the listing failed, so nothing is touched.
        if ( pNumberOfDesignFiles < 0 )
        {
            return;
        }
        AppSettings settings = getSettings();
        AppSettings.ServerEntry iServerEntry = settings.getCurrentServer();
        ArrayList<AppSettings.DesignFile> obsoleteDesigns;
        if ( bRemoveObsolete )
        {
            // When pruning, every existing design starts in the obsolete list and is removed from
            // it once the server reports it; what remains at the end is deleted.
            obsoleteDesigns = new ArrayList<>( iServerEntry.getDesignFiles( false ) );
        }
        else
        {
            obsoleteDesigns = null;
        }
        for ( int idx = 0; idx < pNumberOfDesignFiles; idx++ )
        {
            // Each index is resolved to a path, added if unknown, and then refreshed from the core
            // API.
            String sDesignFilePath = GetApi().GetAvailableDesignFilePath( idx );
            AppSettings.DesignFile design = iServerEntry.findFileByPath( sDesignFilePath );
            if ( design == null )
            {
                design = iServerEntry.addFile( sDesignFilePath );
            }
            else if ( obsoleteDesigns != null )
            {
                obsoleteDesigns.remove( design );
            }
            GetApi().fillAvailableDesign( idx, iServerEntry, design );
        }
        if ( bRemoveObsolete )
        {
            for ( AppSettings.DesignFile design : obsoleteDesigns )
            {
                iServerEntry.removeFile( design, false );
            }
            // Archive version, newer-workflow count and embedded flag are only updated on a full
            // refresh, which also marks that the designs no longer need fetching.
            iServerEntry.setArchiveVersion( GetApi().GetCurrentArchiveVersion() );
            iServerEntry.setNewerWorkflows( GetApi().GetAvailableNewerDesignFileCount() );
            iServerEntry.setEmbedded( GetApi().GetAvailableDesignsAreFromEmbeddedServer() );
            iServerEntry.mustFetchDesignFiles = false;
        }
        // The server entry is marked dirty and settings are saved on every non-negative count,
        // including 0.
        iServerEntry.setDirty( true );
        settings.saveSettings( true );
    }

    void VerifyEndWorkflowAfterPlayback()
    {
        // Same finish path as MessageBoxDismissListener.onCancel, for use after playback when no
        // box is dismissed.
        if ( m_bFinishActivityAfterMessageBox )
        {
            if ( m_bEndWorkflowAfterMessageBox )
            {
                EndWorkflow();
            }
            MobileTogetherWorkingActivity.clearInstance();
            finish();
            if ( m_bGoBackToSolutionsOverviewAfterMessageBox )
            {
                GoBackToSolutionsOverview();
            }
        }
    }

    void checkSystemDefaultTheme( boolean bForce )
    {
        // Runs once unless forced.
        if ( s_nSystemDefaultTheme != -1 && !bForce )
        {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        if ( sdk >= 28 )
        {
            // From API 28 the theme follows the night-mode bits; if they are neither yes nor no
            // the stored value is left as it was.
            int nNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if ( nNightMode == Configuration.UI_MODE_NIGHT_NO )
            {
                s_nSystemDefaultTheme = k_nTheme_Light;
            }
            else if ( nNightMode == Configuration.UI_MODE_NIGHT_YES )
            {
                s_nSystemDefaultTheme = k_nTheme_Dark;
            }
        }
        else if ( sdk >= 24 )
        {
            // API 24 to 27 default to light, anything older to dark.
            s_nSystemDefaultTheme = k_nTheme_Light;
        }
        else
        {
            s_nSystemDefaultTheme = k_nTheme_Dark;
        }
    }

    void resetSystemDefaultTheme()
    {
        // The next GetAppDefaultTheme call reads the system mode again.
        s_nSystemDefaultTheme = -1;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event )
    {
        // ignore touches while an async task is running
        if ( m_Task != null )
        {
            // While any task is pending (m_Task is static) all touches are consumed, so the user
            // cannot start a second action.
            LogI( "MobileTogether", "MobileTogetherActivityBase-dispatchTouchEvent CANCELED" );
            return true;
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void finish()
    {
        // Finishing without a transition animation.
        super.finish();
        overridePendingTransition( 0, 0 );
    }

    @Override
    public Object getLastNonConfigurationInstance()
    {
        LogD( "getLastNonConfigurationInstance" );
        return super.getLastNonConfigurationInstance();
    }

    protected String getSaveRunningSolutionDirectory()
    {
        if ( s_m_sSaveRunningSolutionDirectory == null )
        {
            // Built once from the files directory and created if missing; the running-solution
            // state is saved here.
            s_m_sSaveRunningSolutionDirectory = getFilesDir().getAbsolutePath() + File.separator + "RunningSolutions";
            File file = new File( s_m_sSaveRunningSolutionDirectory );
            if ( !file.exists() )
            {
                file.mkdirs();
            }
        }
        return s_m_sSaveRunningSolutionDirectory;
    }

    protected synchronized void initDeviceInfos()
    {
        // The version name is read once; if the package cannot be found it stays null and is tried
        // again on the next call.
        if ( s_m_sClientVersion == null )
        {
            try
            {
                s_m_sClientVersion = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                e.printStackTrace();
            }
        }
        if ( s_m_arrDeviceCapabilities == null )
        {
            // Capabilities are probed once per process; camera counts if either a back or a front
            // camera is declared.
            s_m_arrDeviceCapabilities = new boolean[5];
            boolean bHasTelephony = getPackageManager().hasSystemFeature( "android.hardware.telephony" );
            boolean bHasCamera = getPackageManager().hasSystemFeature( "android.hardware.camera" )
                    || getPackageManager().hasSystemFeature( "android.hardware.camera.front" );
            boolean bHasLocation = getPackageManager().hasSystemFeature( "android.hardware.location" );
            boolean bHasNfc = getPackageManager().hasSystemFeature( "android.hardware.nfc" );
            s_m_arrDeviceCapabilities[0] = bHasTelephony;
            // SMS availability is taken to be the same as telephony.
            s_m_arrDeviceCapabilities[1] = bHasTelephony;
            s_m_arrDeviceCapabilities[2] = bHasCamera;
            s_m_arrDeviceCapabilities[3] = bHasLocation;
            s_m_arrDeviceCapabilities[4] = bHasNfc;
        }
        // Runs on every call, so a theme change since the last call is picked up.
        initRGBValuesOfControls();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogD( "onCreate" );

        // Clears the cached scaled density so conversions use the current font scale.
        m_nScaledDensity = -1.0f;

        if (s_m_oApplicationContext == null)
        {
            // The first activity to be created provides the context for all static helpers.
            s_m_oApplicationContext = getApplicationContext();
        }

        // The theme is chosen before super.onCreate because a theme set afterwards does not apply
        // to views already created. An activity with a workflow but not the working type uses the
        // solution's theme; the working activity falls back to the settings theme only when the
        // solution has none; all others use the settings theme.
        if (isNeedsDelegate() && !isMobileTogetherWorkingThemeColorActivity())
        {
            if (m_nWorkflowKey != 0 && !(this instanceof MobileTogetherWorkingActivity) && GetApi().getSolutionTheme() != 0 )
            {
                setWorkingTheme( GetApi().getSolutionTheme(), false );
            }
            else if (this instanceof MobileTogetherWorkingActivity)
            {
                if (GetApi().getSolutionTheme() == 0)
                {
                    // Sub-activities of the working activity get the dialog variant of the light
                    // theme.
                    setWorkingTheme(getSettings().getTheme(), this instanceof MobileTogetherWorkingSubActivity);
                }
            }
            else
            {
                setWorkingTheme(getSettings().getTheme(), false);
            }
        }
        super.onCreate( savedInstanceState );

        // The crash handler is installed as early as possible in every activity.
        EnsureUncaughtExceptionHandler();

        // restore state retained over a configuration change
        if ( getLastNonConfigurationInstance() instanceof RetainedState )
        {
            // Restores what onRetainNonConfigurationInstance packed: the settings singleton, saved
            // task state and the task, which is re-attached so its results go to this new
            // instance.
            RetainedState retainedState = (RetainedState)getLastNonConfigurationInstance();

            if ( retainedState.settings != null ) {
                AppSettings.setInstance( retainedState.settings );
            }
            if ( retainedState.taskSettings != null ) {
                m_TaskSettingsSafe = retainedState.taskSettings;
            }
            if ( retainedState.task != null ) {
                m_Task = retainedState.task;
            }
            if ( m_Task != null ) {
                m_Task.attachActivity( this );
            }
        }
    }

    /**
     * Container passed across a configuration change; only this class builds and reads it.
     */
    private static class RetainedState
    {
        private AppSettings                       settings                = null;
        private MobileTogetherAsyncTask           task                    = null;
        private MobileTogetherAsyncTask.TaskState taskSettings            = null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        LogD( "onRetainNonConfigurationInstance" );
        // With nothing to carry over the default object is returned; otherwise the task gets
        // finishTask before it is handed to the next instance.
        if ( m_Task == null && m_TaskSettingsSafe == null && !AppSettings.isInitialized() )
        {
            return super.onRetainNonConfigurationInstance();
        }
        if ( m_Task != null )
        {
            m_Task.finishTask();
        }
        RetainedState retainedState = new RetainedState();
        retainedState.settings = AppSettings.isInitialized() ? AppSettings.getInstance() : null;
        retainedState.task = m_Task;
        retainedState.taskSettings = m_TaskSettingsSafe;
        return retainedState;
    }

    protected void RestoreInstanceState( Bundle savedInstanceState )
    {
        // Must be called by subclasses with a non-null Bundle; it reads back the keys written by
        // onSaveInstanceState.
        EnsureUncaughtExceptionHandler();

        m_bIsSupportProgressBarIndeterminateVisibility = savedInstanceState.getBoolean( "IsSupportProgressBarIndeterminateVisibility" );
        m_bFinishActivityAfterMessageBox               = savedInstanceState.getBoolean( "bFinishActivityAfterMessageBox" );
        m_bEndWorkflowAfterMessageBox                  = savedInstanceState.getBoolean( "bEndWorkflowAfterMessageBox" );
        m_bGoBackToSolutionsOverviewAfterMessageBox  = savedInstanceState.getBoolean( "bGoBackToSolutionsOverviewAfterMessageBox" );
        m_nAdditionalDialogToShow                      = savedInstanceState.getInt( "nAdditionalDialogToShow" );
        m_nWorkflowKey                    = savedInstanceState.getLong( "WorkflowKey" );
        m_sServerNameToHandle = savedInstanceState.getString( "ServerNameToHandle" );
        s_m_bIsAppiumEnabled    = savedInstanceState.getBoolean( "IsAppiumEnabled" );

        // Ensures the shared API is initialized from the running-solution directory after
        // recreation.
        GetApiWithoutWorkflow().ensureApiInitialized( getSaveRunningSolutionDirectory(), false );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        LogD( "onRestoreInstanceState" );
        super.onRestoreInstanceState( savedInstanceState );
        // Refreshes version, capabilities and colors; the saved fields are read by
        // RestoreInstanceState, not here.
        initDeviceInfos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        LogD( "onSaveInstanceState" );

        // Keys here must match those read in RestoreInstanceState.
        outState.putBoolean( "IsSupportProgressBarIndeterminateVisibility", m_bIsSupportProgressBarIndeterminateVisibility );
        outState.putBoolean( "bFinishActivityAfterMessageBox", m_bFinishActivityAfterMessageBox );
        outState.putBoolean( "bEndWorkflowAfterMessageBox", m_bEndWorkflowAfterMessageBox );
        outState.putBoolean( "bGoBackToSolutionsOverviewAfterMessageBox", m_bGoBackToSolutionsOverviewAfterMessageBox );
        outState.putInt(     "nAdditionalDialogToShow", m_nAdditionalDialogToShow );
        outState.putLong(    "WorkflowKey", m_nWorkflowKey );
        outState.putString(  "ServerNameToHandle", m_sServerNameToHandle );
        outState.putBoolean( "IsAppiumEnabled", s_m_bIsAppiumEnabled );

        try
        {
            // The running solution is saved unless onPause already did so; a failed save shows an
            // error box only when the API has an error text.
            if ( !OnPauseSavedRunningSolutionState() && !GetApi().saveRunningSolutionState( getSaveRunningSolutionDirectory(), false ) )
            {
                if ( !GetApi().lastErrorString().isEmpty() )
                    showLastErrorMessageBox();
            }
        }
        catch (java.lang.Exception ex)
        {
            // Exceptions and out-of-memory errors are caught so super.onSaveInstanceState still
            // runs.
            ex.printStackTrace();
            LogE("Exception in GetApi().SaveInstanceState");
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            LogE("OOM Error in GetApi().SaveInstanceState");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Empty hook called after a message box closes and after a successful infoset send.
     */
    void checkTimersAndActionsToContinue() {}

    public void ShowMessageBox_TerminateRunningSolutions( int pResourceId, String iServerName )
    {
        Bundle bundle = new Bundle();
        String sErrorTitle = getString( MobileTogetherAppBase.GetInstance().GetResourceId_AppName() );
        String sErrorMsg   = getString( pResourceId );
        bundle.putString( "title", sErrorTitle );
        bundle.putString( "msg", sErrorMsg );
        bundle.putString( "serverName", iServerName );

        // The old dialog is removed first because the button listener is built in onCreateDialog
        // from the Bundle; without removal the cached dialog would keep the first server name.
        removeDialog( MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID );
        showDialog( MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID, bundle );
    }

    public void ShowMessageBox_DeleteServerWithRunningSolutions( String iServerName )
    {
        Bundle bundle = new Bundle();
        String sErrorTitle = getString( MobileTogetherAppBase.GetInstance().GetResourceId_AppName() );
        String sErrorMsg   = getString( R.string.mobcore_ServerConnectionDetails_Message_DeleteServerAndTerminateRunningSolutions );
        bundle.putString( "title", sErrorTitle );
        bundle.putString( "msg", sErrorMsg );
        bundle.putString( "serverName", iServerName );

        // Same removal reason: the listener must capture the new server name.
        removeDialog( MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID );
        showDialog( MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID, bundle );
    }

    protected void TerminateRunningSolutionsForServer( String pServerName )
    {
        MobileTogetherCoreAPI api = GetApi();
        String arrRunningSolutions[] = api.GetRunningSolutionFilePaths();
        if ( arrRunningSolutions != null )
        {
            // The API returns a flat array of pairs, server then path. For ["S1", "/a", "S2",
            // "/b"] there are 2 solutions, and pServerName "S1" only uninitializes "/a".
            final int nNumberOfRunningSolutions = arrRunningSolutions.length / 2;
            for ( int idx = 0; idx < nNumberOfRunningSolutions; ++idx )
            {
                String sServerOfRunningSolution = arrRunningSolutions[2 * idx];
                String sDesignPathOfRunningSolution = arrRunningSolutions[2 * idx + 1];

                // if running solution belongs to deleted/refreshed server, stop the running solution
                if ( sServerOfRunningSolution.equals( pServerName ) )
                {
                    if ( api.IsRunningSolution( pServerName, sDesignPathOfRunningSolution ) )
                    {
                        api.UnInitializeSolution( pServerName, sDesignPathOfRunningSolution );
                    }
                }
            }
            // The registry is cleared completely once the array is non-null, including entries for
            // other servers.
            RunningSolutionRegistry.getInstance().clearAll();
        }
    }

    protected void verifyRunningSolutions()
    {
        String[] arrRunningSolutions = GetApi().GetRunningSolutionFilePaths();
        // Same pair layout; solutions whose file no longer exists in settings are uninitialized,
        // and an odd trailing entry is skipped by the loop bound.
        if ( arrRunningSolutions != null && arrRunningSolutions.length > 1 )
        {
            AppSettings settings = AppSettings.getInstance();
            int idx = 0;
            while ( idx < arrRunningSolutions.length - 1 )
            {
                String sServerName = arrRunningSolutions[idx++];
                String sDesignPath = arrRunningSolutions[idx++];
                if ( !settings.hasFile( sServerName, sDesignPath ) )
                {
                    GetApi().UnInitializeSolution( sServerName, sDesignPath );
                }
            }
        }
    }

    /**
     * Yes button of the terminate dialog: terminates the server's solutions and then calls the
     * subclass hook.
     */
    class TerminateRunningSolutionsListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        MobileTogetherActivityBase activity;
        String serverName;

        TerminateRunningSolutionsListener(MobileTogetherActivityBase pActivity, String pServerName)
        {
            activity   = pActivity;
            serverName = pServerName;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();

            TerminateRunningSolutionsForServer( serverName );
            activity.AfterTerminateRunningSolutionsMessageBox();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Yes button of the delete-with-running-solutions dialog: terminates the solutions, then asks
     * whether to return the license for that server.
     */
    class ReturnLicenseListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        String serverName;

        ReturnLicenseListener(String pServerName)
        {
            serverName = pServerName;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();

            TerminateRunningSolutionsForServer( serverName );
            SetServerNameToHandle( serverName );
            showDialog( ASK_RETURN_LICENSE_DIALOG_ID );
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Empty hook run after the terminate-running-solutions box is confirmed.
     */
    protected void AfterTerminateRunningSolutionsMessageBox() {}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        super.onPrepareDialog(id, dialog, args);
        // Every prepared dialog is remembered so IsShowingDialog can report it.
        SetLastPreparedDialog( dialog );

        switch ( id )
        {
            case AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID:
            case REAUTHENTICATE_DIALOG_ID:
            case AUTHENTICATE_DIALOG_ID:
                // The credentials fields are filled only when a task or its saved state exists;
                // the current task's state is copied so the OK handler can restart it.
                if ( (m_Task != null) || (m_TaskSettingsSafe != null) )
                {
                    if ( m_Task != null ) m_TaskSettingsSafe = m_Task.state;

                    final TextView warningText = (TextView) dialog.findViewById(R.id.description);
                    final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edit);
                    final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edit);
                    final ImageButton resetButton = (ImageButton) dialog.findViewById(R.id.resetPassword);

                    // The named server wins over the current one; the entry must exist because its
                    // username is read next.
                    AppSettings.ServerEntry iServerEntryToUseForAuthentication =
                            ( m_sServerNameToHandle != null ) ?
                                    getSettings().findServerByName( m_sServerNameToHandle ) :
                                    getSettings().getCurrentServer();

                    // Pre-fill text box with login-data
                    usernameEdit.setText(iServerEntryToUseForAuthentication.username);
                    // The password field is emptied on every showing while the username is
                    // pre-filled.
                    passwordEdit.setText("");

                    if ( AUTHENTICATE_DIALOG_ID == id )
                    {
                        warningText.setText(R.string.mobcore_AuthMsgText);
                        passwordEdit.setHint(null);
                        passwordEdit.requestFocus();
                    }
                    else if ( REAUTHENTICATE_DIALOG_ID == id )
                    {
                        warningText.setText(R.string.mobcommon_ReAuthMsgText);
                        passwordEdit.setHint(null);
                        passwordEdit.requestFocus();
                    }
                    else    // AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID
                    {
                        warningText.setText(R.string.mobcommon_WrongUsernameOrPassword);
                        // The hint marks that leaving the field empty keeps the saved password;
                        // the reset button clears the hint, which the OK handler reads as
                        // permission to store an empty password.
                        passwordEdit.setHint(R.string.unchanged);
                        resetButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                passwordEdit.setHint("");
                                passwordEdit.setText("");
                            }
                        });
                    }
                    ((CheckBox) dialog.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft))
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                                    // Store cursor position prior to setting the transformation method
                                    final EditText passwordEdit = (EditText) ((View) buttonView.getParent()).findViewById(R.id.password_edit);
                                    // The password field is found through the checkbox's parent,
                                    // so both must share a parent in the layout; the selection is
                                    // saved because changing the transformation moves the cursor.
                                    final int selectionStart = passwordEdit.getSelectionStart();
                                    final int selectionEnd = passwordEdit.getSelectionEnd();
                                    if (isChecked) {
                                        // show password
                                        passwordEdit.setTransformationMethod(null);
                                    } else {
                                        // hide password
                                        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                                    }
                                    // Restore cursor position
                                    passwordEdit.setSelection(selectionStart, selectionEnd);
                                }
                            });
                }
                break;
            case MUST_CHANGE_PASSWORD_DIALOG_ID:
            case WANT_CHANGE_PASSWORD_DIALOG_ID:
            {
                // The WANT variant is prepared even without a task, since it is opened by the user
                // rather than by a failed request.
                if ( (m_Task != null) || (m_TaskSettingsSafe != null) || ( WANT_CHANGE_PASSWORD_DIALOG_ID== id ) )
                {
                    if ( m_Task != null ) m_TaskSettingsSafe = m_Task.state;

                    final TextView  warningText            = (TextView)dialog.findViewById(R.id.description);
                    final EditText  passwordOldEditText    = (EditText)dialog.findViewById(R.id.oldpassword_edit);
                    final EditText  passwordNewEditText    = (EditText)dialog.findViewById(R.id.newpassword_edit);
                    final EditText  passwordRetypeEditText = (EditText)dialog.findViewById(R.id.retype_password_edit);

                    if (WANT_CHANGE_PASSWORD_DIALOG_ID == id)
                    {
                        warningText.setVisibility(View.GONE);
                    }
                    else
                    {
                        warningText.setVisibility(View.VISIBLE);
                        warningText.setText(R.string.mobcore_ChangePasswordText);
                    }

                    passwordOldEditText.setText("");
                    passwordNewEditText.setText("");
                    passwordRetypeEditText.setText("");
                    ((CheckBox)dialog.findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft)).setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                                    // Index 0 is the old password, 1 the new one and 2 the retyped
                                    // one; all three follow the same checkbox.
                                    for ( int idx=0; idx<3; idx++ )
                                    {
                                        // Store cursor position prior to setting the transformation method
                                        int paramId = ( 1==idx ) ? R.id.newpassword_edit
                                                : ( ( 2==idx ) ? R.id.retype_password_edit : R.id.oldpassword_edit );
                                        final EditText passwordEdit = (EditText)((View)buttonView.getParent()).findViewById( paramId );
                                        final int selectionStart = passwordEdit.getSelectionStart();
                                        final int selectionEnd   = passwordEdit.getSelectionEnd();
                                        if ( isChecked )
                                            // show password
                                            passwordEdit.setTransformationMethod(null);
                                        else
                                            // hide password
                                            passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                                        // Restore cursor position
                                        passwordEdit.setSelection( selectionStart, selectionEnd );
                                    }
                                }
                            });
                }
                break;
            }
            case MESSAGEBOX_DIALOG_ID:
            case MESSAGEBOX_WITH_FINISH_DIALOG_ID:
            case MESSAGEBOX_VERIFY_PORTAL:
            case MESSAGEBOX_WITH_INTENT_DIALOG_ID:
            case MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID:
            case MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID:
            {
                // The template from onCreateDialog is filled with the Bundle's title and message
                // on every showing; without a Bundle both become empty.
                String sDialogTitle   = ( args != null ) ? args.getString( "title" ) : "";
                String sDialogMessage = ( args != null ) ? args.getString( "msg"   ) : "";
                AlertDialog alertDlg = (AlertDialog) dialog;
                alertDlg.setTitle( sDialogTitle );
                alertDlg.setMessage( sDialogMessage );
                break;
            }
            case ASK_RESTART_SOLUTION_DIALOG_ID: {
                String sDialogMessage = ( args != null ? args.getString( "msg"   ) : "" );
                AlertDialog askRestartSolutionDlg = (AlertDialog) dialog;
                askRestartSolutionDlg.setMessage( sDialogMessage );
                break;
            }
            case BAD_CERTIFICATE_DIALOG_ID: {
                if ((m_Task != null) || (m_TaskSettingsSafe != null)) {
                    if (m_Task != null) m_TaskSettingsSafe = m_Task.state;

                    TextView descriptionTextView = (TextView) dialog.findViewById(R.id.description);
                    // The "%%s" marker in the certificate text is replaced by the error message
                    // from the Bundle.
                    descriptionTextView.setText(getString(R.string.mobcommon_BadSSLCertificate_Description).
                            replace("%%s", ( args != null ?  args.getString("msg") : "" ) ) );
                }
                break;
            }
            case WAIT_CURSOR_DIALOG_ID:
            {
                // The prepared dialog becomes the static wait dialog, so the close helpers dismiss
                // the instance actually on screen.
                String sDialogMessage = ( args != null ) ? args.getString( "msgWait" ) : "";
                ProgressDialog alertDlg = (ProgressDialog)dialog;
                alertDlg.setMessage( sDialogMessage );
                // Store the dialog
                s_m_WaitCursorDialog = alertDlg;
            }
            break;

            default:
                break;
        }
    }

    /**
     * requestCode -1 starts the intent plainly; any other value goes through
     * startActivityForResult, which shows an error box if no app can handle the intent.
     */
    class ActivityIntentListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        Intent intent;
        int requestCode;

        ActivityIntentListener(Intent pIntent, int pRequestCode)
        {
            intent      = pIntent;
            requestCode = pRequestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();

            if (requestCode == -1)
            {
                startActivity(intent);
            }
            else
            {
                startActivityForResult(intent, requestCode);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int nDialogId, final Bundle bundle) {

        m_nLastCreatedDialogID = nDialogId; // required for failed authentication since returning with different dialog-ID

        switch (nDialogId)
        {
            case AUTHENTICATE_DIALOG_ID:
            case REAUTHENTICATE_DIALOG_ID:
            case AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID: {
                // Without task state nothing is built; the break leads to super.onCreateDialog at
                // the end.
                if (m_Task == null && m_TaskSettingsSafe == null) // no saved authentication info
                {
                    break;
                }

                if (m_Task != null) m_TaskSettingsSafe = m_Task.state;

                final View dialogView;

                LayoutInflater inflater = LayoutInflater.from(this);

                // Only the wrong-password variant uses the layout with a reset button.
                if (nDialogId != AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID) {
                    dialogView = inflater.inflate(R.layout.password_dialog, null);
                } else {
                    dialogView = inflater.inflate(R.layout.password_dialog_with_reset, null);
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(R.string.mobcore_AuthMsgTitle).
                        setView(dialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // Nothing happens on OK if the saved state was already cleared.
                                // Otherwise the state is bound to this activity, the server is
                                // enabled, the credentials are stored and passed to the API, and a
                                // new task starts from the saved state.
                                if (m_TaskSettingsSafe != null) {
                                    EditText usernameEdit = (EditText) dialogView.findViewById(R.id.username_edit);
                                    EditText passwordEdit = (EditText) dialogView.findViewById(R.id.password_edit);

                                    AppSettings.ServerEntry server =
                                            ( m_sServerNameToHandle != null ) ?
                                                    getSettings().findServerByName( m_sServerNameToHandle ) :
                                                    getSettings().getCurrentServer();
                                    m_TaskSettingsSafe.activity = MobileTogetherActivityBase.this;

                                    server.enabled = true;
                                    server.username = usernameEdit.getText().toString();

                                    String sPassword = passwordEdit.getText().toString();
                                    // For the wrong-password variant an empty field keeps the old
                                    // password unless the hint was cleared by the reset button;
                                    // any non-empty input always replaces it.
                                    if ( nDialogId == AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID ) {
                                        // an empty password only replaces the saved one if the user has reset it
                                        final String sNewPasswordHint = passwordEdit.getHint().toString();
                                        boolean bIsResetPassword = ((sNewPasswordHint == null) || sNewPasswordHint.isEmpty());
                                        if (sPassword.length() > 0 || bIsResetPassword) {
                                            server.password = sPassword;
                                        }
                                    } else {
                                        server.password = sPassword;
                                    }

                                    GetApi().SetWorkflowCredentials(server.username, server.password);
                                    GetApi().setAuthenticated(true);
                                    // Goes through onExecuteAsyncTask, so it is ignored if another
                                    // task is still pending; the saved state is cleared either
                                    // way.
                                    onExecuteAsyncTask( new MobileTogetherAsyncTask(m_TaskSettingsSafe) );
                                    m_TaskSettingsSafe = null;
                                }

                            }
                        }).
                        setNegativeButton(android.R.string.cancel, new DismissClickListener()).
                        setOnCancelListener(new DismissCancelListener());
                Dialog createdDialog = dialogBuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            // The server list is read when the dialog is created; removeDialog on pick and cancel
            // makes the next showing read the list again.
            case SELECT_SERVER_TO_DEL_DIALOG_ID: {
                final String[] items = getSettings().getServerNameList(null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.select_server_to_delete).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(SELECT_SERVER_TO_DEL_DIALOG_ID);
                            }
                        }).
                        setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                m_sServerNameToHandle = items[whichButton];
                                removeDialog(SELECT_SERVER_TO_DEL_DIALOG_ID);
                                // A server with running solutions first gets the terminate
                                // confirmation, which then leads to the license question.
                                if ( GetApi().HasRunningSolution( m_sServerNameToHandle ) )
                                {
                                    ShowMessageBox_DeleteServerWithRunningSolutions( m_sServerNameToHandle );
                                }
                                else
                                {
                                    showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                                }
                            }
                        });
                Dialog createdDialog = builder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case DEL_SERVER_DIALOG_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(R.string.delete_server).
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                showDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                            }
                        }).
                        setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                Dialog createdDialog = builder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case ASK_RETURN_LICENSE_DIALOG_ID: {
                // Without a server name no dialog is created for this request.
                if (m_sServerNameToHandle == null)
                    return null;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The title holds the server name from creation time, so each exit removes the
                // dialog to force a rebuild next time.
                builder.setTitle(m_sServerNameToHandle).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setMessage(R.string.mobcore_AskReturnLicense).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                            }
                        }).
                        setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // No means the server is deleted locally without returning its
                                // license.
                                if( m_sServerNameToHandle != null ) {
                                    getSettings().removeServerByName(m_sServerNameToHandle);
                                    m_sServerNameToHandle = null;
                                    OnDeletedServer();
                                }
                                removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                            }
                        }).
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(ASK_RETURN_LICENSE_DIALOG_ID);
                                // Yes starts a license-return task for the named server;
                                // OnAfterAsyncTaskReturnedLicense handles the result.
                                onExecuteAsyncTask( new MobileTogetherAsyncTask( MobileTogetherActivityBase.this, getSettings(), m_sServerNameToHandle, getDisplayMetrics() ) );
                            }
                        } );

                Dialog createdDialog = builder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID: {
                // Shown after a failed license return, chained through m_nAdditionalDialogToShow
                // from OnAfterAsyncTaskReturnedLicense; Yes deletes the server anyway.
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).
                        setTitle(m_sServerNameToHandle).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setMessage(R.string.mobcore_ReturnLicenseFailedAskDeleteServer).
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
                                if( m_sServerNameToHandle != null )
                                {
                                    getSettings().removeServerByName(m_sServerNameToHandle);
                                    OnDeletedServer();
                                }
                            }
                        }).
                        setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
                            }
                        });
                dialogbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID);
                    }
                });
                Dialog createdDialog2 =  dialogbuilder.create();
                createdDialog2.setCanceledOnTouchOutside(false);
                return createdDialog2;
            }

            case MESSAGEBOX_DIALOG_ID:
            {
                // Template with placeholder texts that onPrepareDialog replaces; the same listener
                // handles OK and cancel.
                MessageBoxDismissListener alistener = new MessageBoxDismissListener();
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("1")
                        .setMessage("1")
                        .setNeutralButton(android.R.string.ok, alistener);
                builder.setOnCancelListener( alistener );
                Dialog createdDialog = builder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case ABOUT_DIALOG_ID: {
                final MobileTogetherAppBase appBase = MobileTogetherAppBase.GetInstance();
                View aboutDialogView = LayoutInflater.from(this).inflate(R.layout.about, null);

                final ImageView iconView = (ImageView) aboutDialogView.findViewById(R.id.about_icon);
                // The launcher icon is only shown for the non-customized app.
                if( !appBase.IsAppCustomized() ){
                    iconView.setImageResource(appBase.GetResourceId_LauncherIcon());
                }
                else
                {
                    iconView.setVisibility(View.GONE);
                }
                TextView infoTextView = (TextView) aboutDialogView.findViewById(R.id.info_text);

                // "%%s" in the about text is replaced by the version, and for intermediate builds
                // also by the build information and the package's last update time.
                String sInfoText = getString(appBase.GetResourceId_AboutVersionAndCopyright());
                if( !MobileTogetherAppBase.GetInstance().IsAppCustomized() )
                {
                    if (GetApiWithoutWorkflow().IsIntermediateBuild())
                    {
                        String buildDate = "";
                        try
                        {
                            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                            if (pi != null)
                            {
                                buildDate = DateFormat.getInstance().format(new Date(pi.lastUpdateTime));
                            }
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        sInfoText = sInfoText.replace(
                                "%%s",
                                s_m_sClientVersion+" ("+
                                        MobileTogetherCoreAPI.GetBuildInformation()
                                        + " " +
                                        buildDate
                                        +")"
                        );
                    }
                    else
                    {
                        sInfoText = sInfoText.replace("%%s",s_m_sClientVersion);
                    }
                }
                // -1 is opaque white for links on a dark theme; a light theme uses black.
                int nLinkColor = -1;
                if (isLightTheme())
                    nLinkColor = Color.BLACK;
                infoTextView.setText(Html.fromHtml(sInfoText));
                infoTextView.setLinkTextColor(nLinkColor);
                Linkify.addLinks(infoTextView, Linkify.WEB_URLS);

                final TextView legalTextView = (TextView) aboutDialogView.findViewById(R.id.legal_text);
                // The legal text is parsed as HTML and linkified only for customized apps.
                if( !MobileTogetherAppBase.GetInstance().IsAppCustomized() )
                {
                    legalTextView.setText(getString(appBase.GetResourceId_AboutLegal()));
                }
                else
                {
                    legalTextView.setText(Html.fromHtml(getString(appBase.GetResourceId_AboutLegal())));
                    legalTextView.setLinkTextColor(nLinkColor);
                    Linkify.addLinks(legalTextView, Linkify.WEB_URLS);
                }

                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(appBase.GetResourceId_AboutTitle())
                        .setView(aboutDialogView)
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                Dialog createdDialog = dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case BAD_CERTIFICATE_DIALOG_ID: {
                // Built only when a task or its saved state exists, like the credentials dialogs.
                if ((m_Task != null) || (m_TaskSettingsSafe != null)) {
                    if (m_Task != null) m_TaskSettingsSafe = m_Task.state;

                    View dialogView = LayoutInflater.from(this).inflate(R.layout.bad_certificate_dialog, null);
                    AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).
                            setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(R.string.mobcommon_BadSSLCertificate_Title).
                            setView(dialogView).
                            setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    // The settings button opens the custom credentials screen for
                                    // customized apps (closing the splash screen) or the server
                                    // settings for the current server.
                                    if(MobileTogetherAppBase.GetInstance().IsAppCustomized())
                                    {
                                        Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(MobileTogetherActivityBase.this);
                                        startActivity(intent);
                                        if(MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                                            MobileTogetherActivityBase.this.finish();
                                    }
                                    else {
                                        Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForServerSettingActivity(MobileTogetherActivityBase.this);
                                        if (intent != null) {
                                            intent.putExtra("ServerNr", getSettings().getCurrentServerIndex());
                                            startActivityForResult(intent, ACTIVITY_SERVERSETTING);
                                        }
                                    }
                                }
                            }).
                            setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    // On the splash screen of a customized app the OK button also
                                    // closes the activity.
                                    if(MobileTogetherAppBase.GetInstance().IsAppCustomized() && MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity)
                                        MobileTogetherActivityBase.this.finish();
                                }
                            });

                    Dialog createdDialog = dialogbuilder.create();
                    createdDialog.setCanceledOnTouchOutside(false);
                    return createdDialog;
                }
                break;
            }

            case CHANGE_USERNAME_PASSWORD_DIALOG_ID:
            case ADD_USERNAME_PASSWORD_DIALOG_ID:
            {
                // The message text depends on whether credentials are changed or added; both
                // routes lead to the same settings screens.
                int nTextMessageId = (nDialogId == MobileTogetherActivityBase.CHANGE_USERNAME_PASSWORD_DIALOG_ID) ? R.string.mobcore_ask_change_user_password : R.string.mobcore_ask_add_user_password;
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName()).
                        setMessage(nTextMessageId).
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                if(MobileTogetherAppBase.GetInstance().IsAppCustomized())
                                {
                                    Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(MobileTogetherActivityBase.this);
                                    if(intent!=null)
                                        startActivityForResult(intent, MobileTogetherActivityBase.ACTIVITY_CUSTOM_APP_CHANGE_AUTH);
                                }
                                else
                                {
                                    Intent intent  = MobileTogetherAppBase.GetInstance().GetIntentForServerSettingActivity(MobileTogetherActivityBase.this);
                                    intent.putExtra("ServerNr", getSettings().getCurrentServerIndex());
                                    MobileTogetherActivityBase.this.startActivityForResult(intent, ACTIVITY_SERVERSETTING);
                                }
                            }
                        }).
                        setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                if( MobileTogetherAppBase.GetInstance().IsAppCustomized() && MobileTogetherActivityBase.this instanceof  MobileTogetherSplashScreenActivity)
                                    MobileTogetherActivityBase.this.finish();
                            }
                        });
                Dialog createdDialog =  dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case WANT_CHANGE_PASSWORD_DIALOG_ID:
            case MUST_CHANGE_PASSWORD_DIALOG_ID:
            {
                // MUST requires pending task state; WANT is built regardless.
                if ( (m_Task == null) && (m_TaskSettingsSafe == null) && (WANT_CHANGE_PASSWORD_DIALOG_ID!= nDialogId) )
                {
                    break;
                }

                if (m_Task != null) m_TaskSettingsSafe = m_Task.state;

                View dialogView = LayoutInflater.from(this).inflate(R.layout.change_password_dialog, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(R.string.mobcore_ChangePasswordTitle).
                        setView(dialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).
                        setNegativeButton(android.R.string.cancel, new DismissClickListener()).
                        setOnCancelListener(new DismissCancelListener());

                AlertDialog createdDialog = dialogBuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);

                // The positive button only dismisses; the show listener receives the dialog and
                // its view.
                createdDialog.setOnShowListener(new PasswordDialogShowListener(this, createdDialog, dialogView));

                return createdDialog;
            }

            case ASK_RESET_SOLUTIONS_DIALOG_ID:
            {
                // Without a target server no dialog is created.
                if (m_sServerNameToHandle == null) {
                    return null;
                }
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(R.string.mobcore_ServerConnectionDetails_Button_ResetAllSolutionsData).
                        setMessage(R.string.mobcore_ReallyResetAllSolutionsDataOnServer).
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Resets all files of the named server, then calls the subclass
                                // hook and forgets the name.
                                AppSettings.getInstance().findServerByName(m_sServerNameToHandle).resetAllFiles();
                                Toast.makeText( MobileTogetherActivityBase.this, R.string.mobcore_all_solutions_reset, Toast.LENGTH_SHORT ).show();
                                OnResettedAllSolutions();
                                m_sServerNameToHandle = null;
                            }
                        }).setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                m_sServerNameToHandle = null;
                            }
                        });

                Dialog createdDialog = dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case ASK_RESTART_SOLUTION_DIALOG_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName()).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setMessage( "" ).
                        setPositiveButton(R.string.mobcore_Button_Close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                EndWorkflow();
                                if(!IsSolutionsOverview())
                                    finish();
                            }
                        }).
                        setNegativeButton(R.string.mobcore_Button_Restart, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // A customized app restarts through its main activity when it is
                                // not a cloud app, or when the last loaded design is its own
                                // deployment path; otherwise the last loaded design is restarted
                                // with a forced start.
                                if(MobileTogetherAppBase.GetInstance().IsAppCustomized() && (!MobileTogetherAppBase.GetInstance().IsCloudApp() || MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath().equals(MobileTogetherActivity.GetLastLoadedDesignFilePath())))
                                {
                                    RestartCustomizedApp();
                                    EndWorkflow();
                                }
                                else
                                {
                                    AppSettings.ServerEntry iServerEntry = getSettings().getCurrentServer();
                                    if (iServerEntry != null) {
                                        AppSettings.DesignFile design = iServerEntry.findFileByPath(MobileTogetherActivity.GetLastLoadedDesignFilePath());
                                        // In cloud apps the stored design content is deleted
                                        // before the restart.
                                        if( design!=null && MobileTogetherAppBase.GetInstance().IsCloudApp() )
                                            iServerEntry.deleteDesignFileContent(design);
                                        // bForceStart true skips the resume path in
                                        // startOrRestoreRunningSolutionState and starts a new run.
                                        startOrRestoreRunningSolutionState( design, null,
                                                MobileTogetherActivity.s_m_bOriginalSolutionStartedFromShortcut, true, WorkflowEndMode.k_EndWorkflow );
                                    }
                                }
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        EndWorkflow();
                        if(!IsSolutionsOverview())
                            finish();
                    }
                });
                Dialog createdDialog = builder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case MESSAGEBOX_WITH_FINISH_DIALOG_ID:
            {
                // The OK button cancels the dialog, and cancelling finishes the activity, so both
                // exits close it.
                FinishOnCancelListener alistener = new FinishOnCancelListener();
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("1")
                        .setMessage("1")
                        .setNeutralButton(android.R.string.ok, alistener);
                builder.setOnCancelListener(alistener);
                Dialog createdDialog =builder.create();
                createdDialog.setCanceledOnTouchOutside( false );
                return createdDialog;
            }

            case RESET_AND_FINISH_WORKFLOW_DIALOG_ID:
            {
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
                dialogbuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
                dialogbuilder.setMessage(R.string.mobcore_CustomApp_ResetPersistentData);
                dialogbuilder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                AppSettings.DesignFile design = GetDesignData();
                                // Resets the stored data of the current design, ends the workflow
                                // and closes the activity.
                                getSettings().getCurrentServer().resetFile(design);
                                m_bCustomAppHasResetPersistentData = true;
                                Toast.makeText( MobileTogetherActivityBase.this, R.string.mobcore_solution_reset, Toast.LENGTH_SHORT ).show();
                                EndWorkflow();
                                finish();
                                // This dialog must be shown with a Bundle, because the Yes handler
                                // reads "CustomApp" from it.
                                if(bundle.getBoolean("CustomApp"))
                                {
                                    String appClazzName = MobileTogetherAppBase.GetInstance().getClass().getCanonicalName();
                                    try {
                                        // The main activity name is derived from the app class:
                                        // "a.b.App" becomes "a.b.MainActivity".
                                        int position = appClazzName.lastIndexOf(".") + 1;
                                        int length = appClazzName.length();
                                        StringBuilder newAppClazzName = new StringBuilder(appClazzName);
                                        newAppClazzName.replace(position, length, "MainActivity");
                                        Class<?> clazz = Class.forName(newAppClazzName.toString());
                                        Intent intent = new Intent(MobileTogetherActivityBase.s_m_oApplicationContext, clazz);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        LogE("MobileTogetherAppBase", "RestoreInstanceState failed");
                                    }
                                }
                            }
                        });

                dialogbuilder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                dialogbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                Dialog createdDialog = dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case CHANGE_AUTHENTICATION_AND_RESTART_WORKFLOW_DIALOG_ID:
            {
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
                dialogbuilder.setTitle(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
                dialogbuilder.setMessage(R.string.mobcore_CustomApp_ChangeAuthorizationData_AndRestart);
                dialogbuilder.setPositiveButton(R.string.mobcore_MessageBox_Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Settings are saved and the app restarted only when the entered
                                // server data validates.
                                if(MobileTogetherAppBase.GetInstance().CustomAppValidateAndGetServerDataFromControls(MobileTogetherActivityBase.this,false)!=null)
                                {
                                    getSettings().saveSettings( true );
                                    Toast.makeText( MobileTogetherActivityBase.this, R.string.saved, Toast.LENGTH_SHORT ).show();
                                    MobileTogetherActivityBase.this.setResult (RESULT_OK);
                                    RestartCustomizedApp();
                                    EndWorkflow();
                                }
                            }
                        });
                dialogbuilder.setNegativeButton(R.string.mobcore_MessageBox_No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                dialogbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                Dialog createdDialog =  dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case MESSAGEBOX_WITH_INTENT_DIALOG_ID: {
                // The target intent and request code come from the Bundle; -1 means start without
                // a result.
                Intent intent = (bundle != null)
                        ? (Intent) bundle.getParcelable("intent")
                        : null;
                int requestCode = (bundle != null) ? bundle.getInt("requestCode") : -1;
                ActivityIntentListener alistener = new ActivityIntentListener(intent, requestCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("1")
                        .setMessage("1")
                        .setNeutralButton(android.R.string.ok, alistener);
                builder.setOnCancelListener(alistener);
                Dialog createdDialog = builder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case MESSAGEBOX_TERMINATE_RUNNING_SOLUTIONS_DIALOG_ID:
            {
                // The server name is fixed at creation, which is why
                // ShowMessageBox_TerminateRunningSolutions removes the dialog first.
                String sServerName = ( bundle != null ) ? bundle.getString( "serverName" ) : "";
                TerminateRunningSolutionsListener alistener = new TerminateRunningSolutionsListener( this, sServerName );
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).
                        setTitle("1").
                        setMessage("1").
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, alistener).
                        setNegativeButton(R.string.mobcore_MessageBox_No, new DismissClickListener());
                Dialog createdDialog =  dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case MESSAGEBOX_DELETE_SERVER_WITH_RUNNING_SOLUTIONS_DIALOG_ID: {
                // Same rule: the name from the Bundle is captured by the listener when the dialog
                // is built.
                String sServerName = ( bundle != null ) ? bundle.getString( "serverName" ) : "";
                ReturnLicenseListener alistener = new ReturnLicenseListener( sServerName );
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).
                        setTitle("1").
                        setMessage("1").
                        setPositiveButton(R.string.mobcore_MessageBox_Yes, alistener).
                        setNegativeButton(R.string.mobcore_MessageBox_No, new DismissClickListener());
                Dialog createdDialog =  dialogbuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case MESSAGEBOX_VERIFY_PORTAL:
            {
                // OK restarts the customized app and ends the workflow; the box has no cancel path
                // of its own.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).
                        setTitle("1").
                        setMessage("1").
                        setNeutralButton( android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface iCurrentDialog, int iWhichButton)
                                    {
                                        RestartCustomizedApp();
                                        EndWorkflow();
                                    }
                                } );
                Dialog createdDialog = dialogBuilder.create();
                createdDialog.setCanceledOnTouchOutside(false);
                return createdDialog;
            }

            case WAIT_CURSOR_DIALOG_ID:
            {
                // Any previous wait dialog is closed first; the new one is a non-cancelable
                // spinner whose text is set in onPrepareDialog.
                ensureWaitCursorClosed();
                s_m_WaitCursorDialog = new WaitCursorDialog( this );
                s_m_WaitCursorDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
                s_m_WaitCursorDialog.setMessage( "1" );
                s_m_WaitCursorDialog.setIndeterminate( true );
                s_m_WaitCursorDialog.setOnCancelListener( null );
                s_m_WaitCursorDialog.setCancelable( false );
                s_m_WaitCursorDialog.setCanceledOnTouchOutside( false );
                return s_m_WaitCursorDialog;
            }

            default:
                return super.onCreateDialog(nDialogId, bundle);
        }

        // Reached through the break paths when the required task state is missing.
        return super.onCreateDialog(nDialogId, bundle);
    }

    /**
     * OK calls cancel, so both OK and Back end in onCancel; only OK clears canShowAdditional, so
     * Back never opens the chained dialog.
     */
    class MessageBoxDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        // set to false when the OK button was pressed; only then an additional dialog is shown
        private boolean canShowAdditional = true;

        // called when OK button is pressed
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            canShowAdditional = false;
            dialog.cancel();
        }

        // called when the dialog is cancelled
        @Override
        public void onCancel( DialogInterface dialog )
        {
            if ( null != dialog ) dialog.dismiss();
            // The chained ID is read and cleared before acting, so a dialog shown from here starts
            // with no pending chain.
            final int nAdditionalDialogLocalValue = m_nAdditionalDialogToShow;
            m_nAdditionalDialogToShow = 0; //zero is invalid id!
            // With the finish flag set, the activity closes, optionally ending the workflow and
            // returning to the overview; the chained dialog is then not shown.
            if ( m_bFinishActivityAfterMessageBox )
            {
                if ( m_bEndWorkflowAfterMessageBox )
                {
                    EndWorkflow();
                }
                MobileTogetherWorkingActivity.clearInstance();
                finish();
                if (m_bGoBackToSolutionsOverviewAfterMessageBox)
                    GoBackToSolutionsOverview();
            }
            else
            {
                if ( ( false == canShowAdditional ) && ( 0 != nAdditionalDialogLocalValue ) )
                {
                    showDialog(nAdditionalDialogLocalValue);
                }
                // When the activity stays, timers and actions are resumed.
                checkTimersAndActionsToContinue();
            }
        }
    }

    /**
     * Both OK and cancel end in onCancel, which finishes the activity.
     */
    class FinishOnCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel( DialogInterface dialog )
        {
            if ( null != dialog ) dialog.dismiss();
            finish();
        }

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            dialog.cancel();
        }
    }

    // called on button pressed
    class DismissClickListener extends DismissHandler implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // OK and Cancel of the credentials dialogs share the clearing rule in DismissHandler.
            dismissAndClear(dialog);
        }
    }

    // called when the dialog is cancelled
    class DismissCancelListener extends DismissHandler implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            dismissAndClear(dialog);
        }
    }

    class DismissHandler
    {
        /**
         * Clears the saved task state so a dismissed dialog cannot restart the task; the splash
         * screen also closes itself.
         */
        void dismissAndClear( DialogInterface dialog )
        {
            if ( null != dialog ) dialog.dismiss();
            m_TaskSettingsSafe = null;
            if ( MobileTogetherActivityBase.this instanceof MobileTogetherSplashScreenActivity )
                MobileTogetherActivityBase.this.finish();
        }
    }

    boolean IsLastErrorToShowPasswordDialog()
    {
        // && binds tighter than ||, so insufficient rights counts only for customized apps.
        int lastExceptionId = GetApi().lastErrorId();
        return lastExceptionId == k_nErrorMustAuthenticate
                || lastExceptionId == k_nErrorInsufficientRights && MobileTogetherAppBase.GetInstance().IsAppCustomized()
                || lastExceptionId == k_nErrorUnauthorized
                || lastExceptionId == k_nErrorBadCertificate
                || lastExceptionId == k_nErrorMustChangePassword
                || lastExceptionId == k_nErrorLoadingDesignFile_DoesNotExist;
    }


    protected boolean IsShowUsernamePasswordDialogs()
    {
        // Maps the last error to its dialog and returns true when a dialog was shown; false leaves
        // the error for the generic message box.
        int lastExceptionId = GetApi().lastErrorId();

        if ( lastExceptionId == k_nErrorMustAuthenticate )
        {
            showDialog(REAUTHENTICATE_DIALOG_ID);
            return true;
        }
        // Insufficient rights triggers the change-credentials question only for customized apps
        // whose server access is not always anonymous.
        if( lastExceptionId == k_nErrorInsufficientRights && MobileTogetherAppBase.GetInstance().IsAppCustomized() && !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous())
        {
            showMessageBox( GetApi().lastErrorString(), CHANGE_USERNAME_PASSWORD_DIALOG_ID );
            return true;
        }
        else if ( lastExceptionId == k_nErrorUnauthorized )
        {
            showDialog(AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID);
            return true;
        }
        else if ( lastExceptionId == k_nErrorBadCertificate )
        {
            Bundle b = new Bundle();
            b.putString("msg", GetApi().lastErrorString());
            showDialog(BAD_CERTIFICATE_DIALOG_ID, b);
            return true;
        }
        else if ( lastExceptionId == k_nErrorMustChangePassword )
        {
            showDialog(MUST_CHANGE_PASSWORD_DIALOG_ID);
            return true;
        }
        else if ( lastExceptionId == k_nErrorLoadingDesignFile_DoesNotExist
               || lastExceptionId == k_nErrorClientExecutionNotPossible_SolutionRestart )
        {
            showMessageBoxCloseOrRestartSolution(GetApi().lastErrorString());
            return true;
        }
        return false;
    }

    void showLastErrorMessageBoxInternal( final int additionalDialogToShow, boolean iFinishActivityAfterMessageBox, final boolean withWorkflow )
    {
        // withWorkflow selects the per-activity API or the shared one; the restart branch still
        // reads the text from the per-activity API.
        MobileTogetherCoreAPI api = withWorkflow ? GetApi() : GetApiWithoutWorkflow();
        if ( api.lastErrorId() == k_nErrorVerifyPortalLoginAndEnsureDockerRunning )
        {
            showMessageBoxVerifyPortalLoginAndEnsureDockerRunning(api.lastErrorString());
        }
        else if ( api.lastErrorId() == k_nErrorClientExecutionNotPossible_SolutionRestart )
        {
            showMessageBoxCloseOrRestartSolution( GetApi().lastErrorString() );
        }
        else
        {
            m_nAdditionalDialogToShow = additionalDialogToShow;
            m_bFinishActivityAfterMessageBox = iFinishActivityAfterMessageBox;
            boolean bEndWorkflow;

            // end the workflow and go back to the overview if the server session expired
            if ( api.lastErrorId() == k_nErrorClientExecutionNotPossible_ServerSessionExpired )
            {
                // An expired server session forces finish, ending the workflow and return to the
                // overview.
                iFinishActivityAfterMessageBox = true;
                bEndWorkflow = true;
            }
            else
            {
                bEndWorkflow = false;
            }

            String sErrorMsg = api.lastErrorString();

            // IDs 2 and above get the error title; 0 and 1 are shown as plain messages that finish
            // the activity.
            if ( api.lastErrorId() >= k_nFirstError )
            {
                showMessageBox( R.string.Error, sErrorMsg, iFinishActivityAfterMessageBox, bEndWorkflow, bEndWorkflow );
            }
            else
            {
                showMessageBox( sErrorMsg, true );
            }
        }
    }

    void showLastErrorMessageBox( final int additionalDialogToShow )
    {
        // The overloads differ only in the chained dialog, the finish flag and which API is read.
        this.showLastErrorMessageBoxInternal( additionalDialogToShow, false, true  );
    }

    void showLastErrorMessageBoxWithoutWorkflow( final int additionalDialogToShow )
    {
        this.showLastErrorMessageBoxInternal( additionalDialogToShow, false, false  );
    }

    void showLastErrorMessageBox( final boolean iFinishActivityAfterMessageBox )
    {
        this.showLastErrorMessageBoxInternal( 0, iFinishActivityAfterMessageBox, true  );
    }

    void showLastErrorMessageBoxWithoutWorkflow( final boolean iFinishActivityAfterMessageBox )
    {
        this.showLastErrorMessageBoxInternal( 0, iFinishActivityAfterMessageBox, false  );
    }

    void showLastErrorMessageBox()
    {
        showLastErrorMessageBox( 0 );
    }

    protected void showLastErrorMessageBoxWithoutWorkflow()
    {
        showLastErrorMessageBoxWithoutWorkflow( 0 );
    }

    protected void OnResettedAllSolutions() {}

    protected void OnDeletedServer()
    {
        // Default reaction to a deleted server; subclasses can add refreshing of their lists.
        Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
    }

    protected void OnAfterAsyncTaskFinished(MobileTogetherAsyncTask task, boolean bSuccess)
    {
        // Clears the static task so touches and new tasks are allowed again.
        ResetTask( task );
    }

    static synchronized void ResetTask( MobileTogetherAsyncTask iTaskUsedBySourceOrDestination )
    {
        // Only clears when the finished task is the current one, so a late callback from an older
        // task cannot clear a newer one.
        if ( ( m_Task != null ) && ( iTaskUsedBySourceOrDestination == m_Task ) )
        {
            m_Task = null;
        }
    }

    boolean IsShowingDialog()
    {
        // True only while the last prepared dialog is on screen.
        return ( m_LastPreparedDialog != null ) && m_LastPreparedDialog.isShowing();
    }

    void SetLastPreparedDialog( Dialog iDialog )
    {
        m_LastPreparedDialog = iDialog;
    }

    /**
     * Empty hook that workflow subclasses override; the dialogs here call it when a workflow must
     * end.
     */
    void EndWorkflow() {}

    protected void FetchDesignInfo( long nDesignIndex ) {}

    void OnAfterAsyncTaskFailed( long[] pageKeys, MobileTogetherAsyncTask.TaskType taskType )
    {
        // Credential and certificate errors are handled first; a removable design gets the remove
        // question; otherwise the generic box decides whether to finish.
        if ( !IsShowUsernamePasswordDialogs() )
        {
            if ( GetApi().isAskRemoveDesignFile() && !( this instanceof MobileTogetherSplashScreenActivity ) )
            {
                showLastErrorMessageBox( ASK_REMOVE_DESIGNFILE_DIALOG_ID );
            }
            else
            {
                boolean bFinishActivity;
                if ( !( this instanceof MobileTogetherSplashScreenActivity ) )
                {
                    // page requests keep the activity open, except for the first page of a cloud app
                    if ( ( taskType == MobileTogetherAsyncTask.TaskType.k_nGetFirstPage
                            || taskType == MobileTogetherAsyncTask.TaskType.k_nGetNextPage
                            || taskType == MobileTogetherAsyncTask.TaskType.k_nGetNextPageViaSend
                            || taskType == MobileTogetherAsyncTask.TaskType.k_nGetNextSubnavigationPageInstanceData )
                            && ( taskType != MobileTogetherAsyncTask.TaskType.k_nGetFirstPage || !MobileTogetherAppBase.GetInstance().IsCloudApp() ) )
                    {
                        // Page requests keep the activity open, except the first page of a cloud
                        // app: a next-page failure stays, a first-page failure in a cloud app
                        // finishes, and every other task type finishes.
                        bFinishActivity = false;
                    }
                    else
                    {
                        bFinishActivity = true;
                    }
                }
                else
                {
                    bFinishActivity = true;
                }
                showLastErrorMessageBox( bFinishActivity );
            }
        }
    }

    void OnAfterAsyncTaskReturnedLicense( boolean bSuccess )
    {
        if ( bSuccess )
        {
            // On success the server named for the operation is removed; on failure the
            // license-failed dialog is chained after the error box.
            if (m_sServerNameToHandle != null) {
                getSettings().removeServerByName(m_sServerNameToHandle);
                m_sServerNameToHandle = null;
                OnDeletedServer();
            }
        }
        else if (!IsShowUsernamePasswordDialogs())
        {
            showLastErrorMessageBoxWithoutWorkflow( RETURN_LICENSE_FAILED_ASK_DELETE_SERVER_DIALOG_ID );
        }
    }

    void OnAfterAsyncTaskSendInfosetToEmbeddedServer( final boolean iResult )
    {
        if ( !iResult )
        {
            showLastErrorMessageBox();
        }
        else
        {
            // After a successful send, pending timers and actions resume.
            checkTimersAndActionsToContinue();
        }
    }

    void OnAfterAsyncTaskUpdateChartsOrImages( long[] modifiedDestinationCntxtPathSet, long[] modifiedDestinationTableIdxSet ) {}

    void OnAfterAsyncTaskCheckLicense(boolean bSuccess)
    {
        if (!bSuccess)
        {
            // A failed license check closes the activity after the message.
            showLastErrorMessageBoxWithoutWorkflow(true);
        }
    }

    void OnAfterAsyncTaskSendPushNotificationToken(boolean bSuccess) {}

    void OnAfterAsyncTaskGetLoginProviders(long nPageInstance) {}

    void OnAfterAsyncTaskGetDesignFileUpdate(long pNumberOfDesignFiles)
    {
        // Design updates merge into the list without pruning.
        UpdateDesignFiles(pNumberOfDesignFiles, false);
    }

    protected void OnAfterAsyncTaskGetAvailableDesignFilePathAndDescription(long page, boolean success) {}

    void OnAfterAsyncTaskSendPlaybackResultToServer(boolean success) {}

    protected void OnAfterAsyncTaskChangedPassword(boolean success, AppSettings.ServerEntry server, String password)
    {
        // Pending names are cleared in both cases; on success the server is enabled with the new
        // password and a confirmation is shown.
        m_sServerNameToHandle = null;
        m_ServerToChangePassword = null;
        if ( success )
        {
            server.enabled = true;
            server.password = password;
            showMessageBox( R.string.mobcore_password_changed );
        }
        else
        {
            showLastErrorMessageBoxWithoutWorkflow();
        }
    }

    void OnAfterAsyncTaskFileDownloaded( String iDesignFilePath, boolean iResult, long iValue ) {}

    final byte[] getByteReadBuffer()
    {
        // One buffer per activity; callers must not rely on its content across overlapping reads.
        if ( m_arrByteReadBuffer == null )
        {
            m_arrByteReadBuffer = new byte[READ_BUFFER_SIZE];
        }

        return m_arrByteReadBuffer;
    }

    void OnAfterHandleActions( long[] pageKeys, int actionCount, boolean isFinished ) {}

    void OnAfterReadCalendar() {}

    void OnAfterReadContacts() {}

    void OnAfterCloseSubpage( long[] pageKeys ) {}

    void OnAfterSubmitAndExitWorkflow( long iSuccessLevel, long[] pageKeys ) {}

    void OnAfterSubmitAndExitWorkflow( boolean stayInWorkflow )
    {
        // The box is shown first; if there was no error (ID 0 or 1) it finishes the activity, and
        // the flags set afterwards make its dismissal also end the workflow and, unless staying,
        // return to the overview.
        showLastErrorMessageBox();
        if (GetApi().lastErrorId() < k_nFirstError)
        {
            m_bEndWorkflowAfterMessageBox = true;
            m_bGoBackToSolutionsOverviewAfterMessageBox = !stayInWorkflow;
        }
    }

    void onExecuteAsyncTask( MobileTogetherAsyncTask task )
    {
        // Only one task runs at a time; a second request while m_Task is set is only logged.
        if ( m_Task == null )
        {
            m_Task = task;
            new Handler().post( new Runnable() {
                @Override
                public void run() {
                    // The start is posted so it runs after the current callback; m_Task is read
                    // again at that time, so a task reset in between is not started.
                    MobileTogetherAsyncTask currentTask = m_Task;
                    if ( currentTask != null )
                    {
                        currentTask.startTask();
                    }
                }
            } );
        }
        else
        {
            LogI( "MobileTogether", "MobileTogetherActivityBase-onExecuteAsyncTask IGNORED" );
        }
    }

    protected void onExecuteAsyncTask( AppSettings.ServerEntry server, MobileTogetherAsyncTask task )
    {
        // ask for credentials before the task is executed if none are stored
        if ( server != null && !MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous() && server.password == null )
        {
            if ( task != null )
            {
                MobileTogetherAsyncTask.TaskState state = task.state;
                if ( state != null && state.taskType == MobileTogetherAsyncTask.TaskType.k_nGetFirstPage )
                {
                    // For a first-page task the API's data manager buffer is set up before asking
                    // for credentials.
                    GetApi().setDataManagerBuffer();
                }
            }
            if ( task != null )
            {
                m_TaskSettingsSafe = task.state;
            }
            showDialog( AUTHENTICATE_DIALOG_ID );
        }
        else
        {
            onExecuteAsyncTask( task );
        }
    }

    public boolean isLightTheme()
    {
        // Night off means light; night on is light only if a specific light theme was set; with no
        // flag, API 24 and up count as light, and older versions follow the solution's theme.
        int nThemeInfo = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nThemeInfo) {
            case Configuration.UI_MODE_NIGHT_NO:
                return true;
            case Configuration.UI_MODE_NIGHT_YES:
                return m_bHasSetSpecificLightTheme?true:false;
        }
        if (Build.VERSION.SDK_INT >= 24)
            return true;
        return ( m_nWorkflowKey != s_m_k_nInvalidWorkflowKey ) && (GetApi() != null ) && ( GetApi().getSolutionTheme() == k_nTheme_Light );
    }

    boolean isSystemLightTheme() {
        int nThemeInfo = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nThemeInfo == Configuration.UI_MODE_NIGHT_NO)
            return true;
        // Night on without a forced light theme is dark; an undefined mode is light from API 24.
        if (nThemeInfo == Configuration.UI_MODE_NIGHT_YES && !m_bHasSetSpecificLightTheme)
            return false;
        return Build.VERSION.SDK_INT >= 24;
    }

    void setSpecificLightTheme( int nThemeResId )
    {
        // The flag is needed because later checks cannot tell from the configuration that a light
        // theme was forced.
        m_bHasSetSpecificLightTheme = true;
        setTheme( nThemeResId );
    }

    protected boolean setWorkingTheme( int nTheme, boolean bIsSubActivity )
    {
        // Returns true when it changed the theme or night mode. Default switches the local night
        // mode to -100 if it differs; light acts only when the system is not light.
        if ( nTheme == k_nTheme_Default )
        {
            if ( getDelegate().getLocalNightMode() != -100 )
            {
                getDelegate().setLocalNightMode( -100 );
                return true;
            }
        }
        else if ( nTheme == k_nTheme_Light )
        {
            if ( !isSystemLightTheme() )
            {
                if ( bIsSubActivity )
                {
                    setSpecificLightTheme( R.style.Theme_AppCompat_Light_Dialog );
                    return true;
                }
                setSpecificLightTheme( R.style.Theme_AppCompat_Light_NoActionBar );
                return true;
            }
        }
        else if ( nTheme == k_nTheme_Dark )
        {
            int sdk = Build.VERSION.SDK_INT;
            // on Android 7 the night mode is set in onResume
            if ( ( sdk != 24 && sdk != 25 || isMobileTogetherWorkingThemeColorActivity() )
                    && getDelegate().getLocalNightMode() != 2 )
            {
                if ( bIsSubActivity )
                {
                    setTheme( R.style.SubActivityTheme );
                }
                else
                {
                    setTheme( R.style.AppTheme );
                }
                m_bHasSetSpecificLightTheme = false;
                // Clearing the light flag keeps isLightTheme consistent with the dark theme just
                // set.
                getDelegate().setLocalNightMode( 2 );
                return true;
            }
        }
        return false;
    }

    void handleException(Exception e)
    {
        // The full stack trace becomes the message body.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stack = sw.toString();
        pw.close();

        showMessageBox("Exception", stack);
    }

    void handleAssertion(String assertion)
    {
        // The assertion text is followed by the current thread's stack, one frame per line,
        // including the frames of this method.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String stack = assertion + "\n";
        for (int idx = 0; idx < elements.length; idx++)
        {
            stack += elements[idx].toString() + "\n";
        }

        showMessageBox("Assertion", stack);
    }

    void sendDebugEmail( String sMessage )
    {
        // Sends a debug mail from the application context with a new-task flag; a failed start is
        // only printed.
        if ( s_m_oApplicationContext != null )
        {
            String sText = "Debug:\n" + sMessage + "\n\n\n";
            String[] recipients = { "developer@mail.example" };
            Intent intent = new Intent( "android.intent.action.SEND" );
            intent.setType( "message/rfc822" );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.putExtra( "android.intent.extra.EMAIL", recipients );
            intent.putExtra( "android.intent.extra.SUBJECT", "MobileTogether debug message" );
            intent.putExtra( "android.intent.extra.TEXT", sText );
            try
            {
                s_m_oApplicationContext.startActivity( intent );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    void showMessageBox(int titleId, int messageId)
    {
        // All showMessageBox overloads end in showMessageBox_Intern, which stores the
        // after-dismiss flags and shows MESSAGEBOX_DIALOG_ID.
        this.showMessageBox(titleId, getString(messageId), false);
    }

    void showMessageBox(int titleId, String message)
    {
        this.showMessageBox(titleId, message, false);
    }

    void showMessageBox(int titleId, String message, boolean finishActivity)
    {
        this.showMessageBox(titleId, message, finishActivity, false, false);
    }

    void showMessageBox(int titleId, String message, boolean finishActivity, boolean endWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox)
    {
        this.showMessageBox(getString(titleId), message, finishActivity, endWorkflowAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox);
    }

    protected void showMessageBox(int messageId)
    {
        this.showMessageBox(getString(messageId), false);
    }

    protected void showMessageBox(int messageId, boolean finishActivity)
    {
        this.showMessageBox(getString(messageId), finishActivity);
    }

    public void showMessageBox( String message, int additionalDialogToShow )
    {
        // The chained dialog opens only if the user presses OK; Back skips it.
        m_nAdditionalDialogToShow = additionalDialogToShow;
        showMessageBox(message);
    }

    protected void showMessageBox( String message )
    {
        this.showMessageBox(message, false);
    }

    protected void showMessageBox( String message, boolean finishActivity )
    {
        this.showMessageBox( message, finishActivity, false, false);
    }

    protected void showMessageBox( int messageId, Intent intent )
    {
        showMessageBox( messageId, intent, -1 );
    }

    protected void showMessageBox( int messageId, Intent intent, int requestCode )
    {
        // Fills the Bundle that MESSAGEBOX_WITH_INTENT_DIALOG_ID reads; the dialog is removed
        // first so its listener is built with this intent.
        Bundle bundle = new Bundle();
        String sErrorTitle = getString( MobileTogetherAppBase.GetInstance().GetResourceId_AppName() );
        String sErrorMsg   = getString(messageId);
        bundle.putString( "title", sErrorTitle );
        bundle.putString("msg", sErrorMsg);
        bundle.putParcelable("intent", intent);
        bundle.putInt("requestCode", requestCode);
        removeDialog(MESSAGEBOX_WITH_INTENT_DIALOG_ID);
        showDialog(MESSAGEBOX_WITH_INTENT_DIALOG_ID, bundle);
    }

    void showMessageBox( String title, String message, boolean finishActivity, boolean endWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox )
    {
        showMessageBox_Intern( title, message, finishActivity, endWorkflowAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox, false );
    }

    void showMessageBox(String title, String message)
    {
        this.showMessageBox( title, message, false, false, false );
    }

    void showMessageBoxCloseOrRestartSolution(final String sErrorMsg)
    {
        // Shows the close-or-restart dialog; its message comes from the Bundle in onPrepareDialog.
        String sErrorTitle = getString( MobileTogetherAppBase.GetInstance().GetResourceId_AppName() );

        final Bundle bundle = new Bundle();
        bundle.putString("title", sErrorTitle);
        bundle.putString("msg", sErrorMsg);
        showDialog( ASK_RESTART_SOLUTION_DIALOG_ID, bundle );
    }

    void showMessageBoxVerifyPortalLoginAndEnsureDockerRunning(final String sErrorMsg)
    {
        String sErrorTitle = getString(MobileTogetherAppBase.GetInstance().GetResourceId_AppName());
        final Bundle bundle = new Bundle();
        bundle.putString("title", sErrorTitle);
        bundle.putString("msg", sErrorMsg);
        showDialog(MESSAGEBOX_VERIFY_PORTAL, bundle);
    }

    protected void showMessageBox( String message, final boolean finishActivity, boolean endWorkflowAfterMessageBox, boolean bGoBackToSolutionsOverviewAfterMessageBox )
    {
        // The app name is used as the title.
        showMessageBox(MobileTogetherAppBase.GetInstance().GetResourceId_AppName(), message, finishActivity, endWorkflowAfterMessageBox, bGoBackToSolutionsOverviewAfterMessageBox);
    }

    void showMessageBox_Intern( String title, String message,
                               final boolean iFinishActivityAfterMessageBox,
                               final boolean iEndWorkflowAfterMessageBox,
                               boolean bGoBackToSolutionsOverviewAfterMessageBox, boolean suppress )
    {
        // The flags are stored even when nothing is shown, so a later dismissal or
        // VerifyEndWorkflowAfterPlayback still acts on them.
        m_bFinishActivityAfterMessageBox = iFinishActivityAfterMessageBox;
        m_bEndWorkflowAfterMessageBox = iEndWorkflowAfterMessageBox;
        m_bGoBackToSolutionsOverviewAfterMessageBox = bGoBackToSolutionsOverviewAfterMessageBox;

        if ( !suppress && !isFinishing() )
        {
            try
            {
                Bundle bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putString("msg", message);

                // Exceptions from showing the dialog are only printed, so a failed box never stops
                // the caller.
                showDialog(MESSAGEBOX_DIALOG_ID, bundle);
            }
            catch ( Exception pExc )
            {
                pExc.printStackTrace();
            }
        }
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode )
    {
        try
        {
            // An intent that no app can handle, or a null intent, gets an error box instead of an
            // exception.
            if ( intent != null && intent.resolveActivity( getPackageManager() ) != null )
            {
                super.startActivityForResult( intent, requestCode );
            }
            else
            {
                showMessageBox( R.string.Error, R.string.no_app_found_to_start_activity );
            }
        }
        catch ( Exception e )
        {
            showMessageBox( R.string.Error, e.getLocalizedMessage() );
        }
        // Transition animation is turned off whether or not the start succeeded.
        overridePendingTransition( 0, 0 );
    }

    protected void startOrRestoreRunningSolutionState( AppSettings.DesignFile design, HashMap<String, String> pushPayload,
            boolean bIsShortcutStart, boolean bForceStart, WorkflowEndMode endMode )
    {
        // Not playback; the flag forwarding keeps both overloads on one path.
        startOrRestoreRunningSolutionState( design, pushPayload, bIsShortcutStart, false, bForceStart, endMode );
    }

    protected void startPlaybackOfSolution( AppSettings.DesignFile design )
    {
        startOrRestoreRunningSolutionState( design, null, false, true, true, WorkflowEndMode.k_EndWorkflow );
    }

    protected void startOrRestoreRunningSolutionState( AppSettings.DesignFile design, HashMap<String, String> pushPayload,
            boolean bIsShortcutStart, boolean bIsPlayback, boolean bForceStart, WorkflowEndMode endMode )
    {
        // A null design is ignored.
        if ( design == null )
        {
            return;
        }
        AppSettings settings = getSettings();
        AppSettings.ServerEntry iCurrentServer = settings.getCurrentServer();
        MobileTogetherActivity.SetLastLoadedDesignFilePath( design.getPath() );
        AppSettings.ServerEntry iDesignServer = settings.findServerOfFile( design );
        MobileTogetherCoreAPI api = GetApi();
        if ( this instanceof MobileTogetherWorkingActivity )
        {
            ( (MobileTogetherWorkingActivity) this ).prepareSolutionStart();
        }
        // A running solution is resumed unless the start is forced; otherwise a start task is
        // created.
        if ( !bForceStart && iDesignServer != null && api != null && api.IsRunningSolution( iDesignServer.getName(), design.getPath() ) )
        {
            long[] arrWorkflowKey = new long[1];
            // On success the new workflow key arrives in the one-element array.
            if ( !api.initializeWithConnection( this, iDesignServer, design.getPath(), getDisplayMetrics(), arrWorkflowKey ) )
            {
                LogE( "Error calling RestoreRunningSolutionState" );
            }
            else
            {
                // The current workflow is ended or minimized first, the solution is registered
                // under the new key, and the working activity is started with the key, server,
                // path and start flags.
                CheckRunninWorkflowHandling( this, endMode );
                StoreRecreationBundle();
                long nWorkflowKey = arrWorkflowKey[0];
                String sSolutionName = new MobileTogetherCoreAPI( nWorkflowKey ).getLastInitializedFilePath();
                RunningSolutionInfo solutionInfo = new RunningSolutionInfo( iDesignServer.getName(), sSolutionName );
                RunningSolutionRegistry.getInstance().register( nWorkflowKey, solutionInfo );
                boolean bIsRunning = GetApi().IsRunningSolution( iDesignServer.getName(), design.getPath() );
                MobileTogetherWorkingActivity.clearInstance();
                Intent intent = new Intent( this, MobileTogetherWorkingActivity.class );
                intent.putExtra( "WorkflowKey", nWorkflowKey );
                intent.putExtra( "ServerName", iDesignServer.getName() );
                intent.putExtra( "DesignPath", design.getPath() );
                // StartNotResume is true when the solution is no longer reported as running after
                // initialization.
                intent.putExtra( "StartNotResume", !bIsRunning );
                intent.putExtra( "IsShortcutStart", bIsShortcutStart );
                intent.putExtra( "PushPayload", pushPayload );
                intent.putExtra( "IsResumeSuspended", true );
                startActivity( intent );
                // Any activity other than the overview closes after handing off.
                if ( !IsSolutionsOverview() )
                {
                    finish();
                }
            }
        }
        else
        {
            // Playback starts if requested, or if the current server has files with test runs and
            // this design has test runs; for example 2 such files and 1 test run on the design
            // give true.
            boolean bStartPlayback = !bIsPlayback && iCurrentServer.countFilesWithTestRuns() > 0 && design.getTestRuns() > 0 ? true : bIsPlayback;
            // Goes through the credentials check, so a server without a stored password shows the
            // login first.
            onExecuteAsyncTask( iCurrentServer,
                    new MobileTogetherAsyncTask( this, iCurrentServer.getName(), design.getPath(), pushPayload, settings, s_m_sInputParametersToStart, getDisplayMetrics(), bIsShortcutStart, bStartPlayback,
                    endMode, GetApi().getWorkflowOpaqueToken() ) );
        }
    }

    boolean OnPauseSavedRunningSolutionState()
    {
        // Subclasses return true when onPause already saved the running solution, so
        // onSaveInstanceState does not save it twice.
        return false;
    }

    void StoreRecreationBundle() {}

    protected boolean isMobileTogetherWorkingThemeColorActivity()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        boolean bHasItems;
        // The only item added here is the spinner, and only while the progress flag is set;
        // returning false with no items hides the menu.
        if ( m_bIsSupportProgressBarIndeterminateVisibility )
        {
            menu.add( "" ).setActionView( new ProgressBar( this ) ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            bHasItems = true;
        }
        else
        {
            bHasItems = false;
        }
        return bHasItems;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        // String resource IDs double as menu item IDs.
        if ( itemId == R.string.dump_statistics )
        {
            GetApi();
            String sDump = MobileTogetherCoreAPI.DumpExecutionTimes();
            showMessageBox( "ExecutionDump", sDump != null ? sDump : "" );
            return true;
        }
        if ( itemId == R.string.clear_statistics )
        {
            GetApi();
            MobileTogetherCoreAPI.ClearExecutionTimes();
            Toast.makeText( this, "Cleared statistics", Toast.LENGTH_SHORT ).show();
            return true;
        }
        if ( itemId == R.string.show_home_directory )
        {
            Intent intent = new Intent( this, MobileTogetherOpenOrSaveFileActivity.class );
            intent.putExtra( "OpenMode", true );
            intent.putExtra( "CurrentDirectory", getFilesDir().getAbsolutePath() );
            intent.putExtra( "FileExtensionsLowerCase", "" );
            intent.putExtra( "SaveFileName", "" );
            // Opens the files directory in the file browser; the method still returns false.
            startActivity( intent );
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        LogD( "onPause" );
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume()
    {
        LogD( "onResume" );
        if ( isNeedsDelegate() ) {
            // On API 24 and 25 the dark night mode is applied here, before super.onResume, when
            // the solution or the settings ask for dark.
            int sdk = Build.VERSION.SDK_INT;
            // Android 7 needs the night mode to be set here
            if ( ( sdk == 24 || sdk == 25 )
                    && ( GetApi().getSolutionTheme() == k_nTheme_Dark || GetApi().getSolutionTheme() == k_nTheme_Default && getSettings().getTheme() == k_nTheme_Dark )
                    && getDelegate().getLocalNightMode() != 2 ) {
                this.setTheme(R.style.AppTheme);
                m_bHasSetSpecificLightTheme = false;
                getDelegate().setLocalNightMode(2);
            }
        }
        super.onResume();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart()
    {
        LogD( "onStart" );
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        LogD( "onStop" );
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        LogD( "onDestroy" );
        super.onDestroy();
        // The progress timer is stopped after super.onDestroy; the task is finished only if it
        // belongs to this activity.
        stopProgressBarTimer();
        if(m_Task!=null
                && m_Task.state!=null && m_Task.state.activity!=null
                && m_Task.state.activity.equals(this))
            m_Task.finishTask();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
        LogD( "onPostCreate" );
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        LogD( "onPostResume" );
    }

    synchronized void initRGBValuesOfControls() {
        // A changed theme invalidates slot 0, but only on the main thread.
        if ( ( s_m_ThemeOfRGBValuesOfControls != getTheme() ) && ( Looper.getMainLooper().getThread() == Thread.currentThread() ) ) {
            s_m_arrRGBValuesOfControls [ 0 ] = null;
        }

        if ( s_m_arrRGBValuesOfControls [ 0 ] == null ) {
            s_m_ThemeOfRGBValuesOfControls = getTheme();
            boolean onSplashScreen = this instanceof MobileTogetherSplashScreenActivity;
            // on the splash screen use the saved colors if available
            if ( onSplashScreen ) {
                // The splash screen uses saved colors if available, since its own views may not
                // match the later theme.
                s_m_arrRGBValuesOfControls [ 0 ] = AppSettings.loadColors( this, 0 );

                int [] tmpColors = s_m_arrRGBValuesOfControls [ 0 ];
                if ( ( tmpColors != null ) && ( tmpColors.length >= RGB_VALUES_OF_CONTROL_COUNT ) ) {
                    s_m_LabelTextColor = Color.rgb( tmpColors [ 15 ], tmpColors [ 16 ], tmpColors [ 17 ] );
                }
            }

            if ( s_m_arrRGBValuesOfControls [ 0 ] == null ) {
                s_m_arrRGBValuesOfControls [ 0 ] = getInitRGBValuesOfControls();
                // New colors are saved except on the splash screen and for light themes below API
                // 24.
                if ( ! onSplashScreen && ! ( Build.VERSION.SDK_INT < 24 && isLightTheme() ) ) {
                    AppSettings.saveColors( this, s_m_arrRGBValuesOfControls [ 0 ], 0 );
                }
            }
        }
    }

    protected void initRGBValuesOfControls_Light() {
        // Builds and saves the light set from this activity's current views, so it must run while
        // a light theme is active.
        s_m_arrRGBValuesOfControls [ 1 ] = getInitRGBValuesOfControls();
        AppSettings.saveColors( this, s_m_arrRGBValuesOfControls [ 1 ], 1 );
    }
    protected void initRGBValuesOfControls_Dark() {
        // Same for the dark set; the caller must have applied a dark theme first.
        s_m_arrRGBValuesOfControls [ 2 ] = getInitRGBValuesOfControls();
        AppSettings.saveColors( this, s_m_arrRGBValuesOfControls [ 2 ], 2 );
    }

    // Colors are stored as RGB triples: window background, button text, button background,
    // edit text, edit background, label text and label background; 1000 marks a transparent color
    synchronized int[] getInitRGBValuesOfControls()
    {
        // Each color becomes three entries; a color value of 0 (fully transparent black) becomes
        // 1000 in all three, which GetColorFromRGB reads as transparent.
        int[] arrValues = new int[RGB_VALUES_OF_CONTROL_COUNT];
        int backgroundColor;
        if ( this instanceof MobileTogetherSplashScreenActivity && MobileTogetherAppBase.GetInstance() != null
                && MobileTogetherAppBase.GetInstance().IsAppCustomized() && isLightTheme() )
        {
            // The splash screen of a customized light app uses a fixed near-white background
            // instead of measuring it.
            backgroundColor = Color.rgb( 250, 250, 250 );
        }
        else if ( getWindow() != null && getWindow().getDecorView() != null )
        {
            backgroundColor = getBackgroundColor( getWindow().getDecorView() );
        }
        else
        {
            TypedArray array = getTheme().obtainStyledAttributes( new int[] { android.R.attr.colorBackground } );
            backgroundColor = array.getColor( 0, 0xFF00FF );
            array.recycle();
        }
        // For example 0xFFFAFAFA gives 250, 250, 250, and 0 gives 1000, 1000, 1000.
        arrValues[0] = backgroundColor == 0 ? 1000 : Color.red( backgroundColor );
        arrValues[1] = backgroundColor == 0 ? 1000 : Color.green( backgroundColor );
        arrValues[2] = backgroundColor == 0 ? 1000 : Color.blue( backgroundColor );
        TextView button = new Button( this );
        int buttonTextColor = button.getTextColors().getDefaultColor();
        // The button text color is also kept in a static for other code.
        s_m_ButtonTextColor = buttonTextColor;
        arrValues[3] = buttonTextColor == 0 ? 1000 : Color.red( buttonTextColor );
        arrValues[4] = buttonTextColor == 0 ? 1000 : Color.green( buttonTextColor );
        arrValues[5] = buttonTextColor == 0 ? 1000 : Color.blue( buttonTextColor );
        int buttonBackgroundColor = getBackgroundColor( button );
        arrValues[6] = buttonBackgroundColor == 0 ? 1000 : Color.red( buttonBackgroundColor );
        arrValues[7] = buttonBackgroundColor == 0 ? 1000 : Color.green( buttonBackgroundColor );
        arrValues[8] = buttonBackgroundColor == 0 ? 1000 : Color.blue( buttonBackgroundColor );
        TextView editText = new EditText( this );
        int editTextColor = editText.getTextColors().getDefaultColor();
        arrValues[9] = editTextColor == 0 ? 1000 : Color.red( editTextColor );
        arrValues[10] = editTextColor == 0 ? 1000 : Color.green( editTextColor );
        arrValues[11] = editTextColor == 0 ? 1000 : Color.blue( editTextColor );
        int editBackgroundColor = getBackgroundColor( editText );
        arrValues[12] = editBackgroundColor == 0 ? 1000 : Color.red( editBackgroundColor );
        arrValues[13] = editBackgroundColor == 0 ? 1000 : Color.green( editBackgroundColor );
        arrValues[14] = editBackgroundColor == 0 ? 1000 : Color.blue( editBackgroundColor );
        if ( isLightTheme() )
        {
            s_m_LabelTextColor = new TextView( this ).getTextColors().getDefaultColor();
        }
        else
        {
            // On dark themes the label text uses the platform's secondary dark text color.
            s_m_LabelTextColor = getResources().getColor( android.R.color.secondary_text_dark );
        }
        arrValues[15] = s_m_LabelTextColor == 0 ? 1000 : Color.red( s_m_LabelTextColor );
        arrValues[16] = s_m_LabelTextColor == 0 ? 1000 : Color.green( s_m_LabelTextColor );
        arrValues[17] = s_m_LabelTextColor == 0 ? 1000 : Color.blue( s_m_LabelTextColor );
        int labelBackgroundColor = getBackgroundColor( new TextView( this ) );
        arrValues[18] = labelBackgroundColor == 0 ? 1000 : Color.red( labelBackgroundColor );
        arrValues[19] = labelBackgroundColor == 0 ? 1000 : Color.green( labelBackgroundColor );
        // Same mapping as the other entries, with the condition written the other way round.
        arrValues[20] = labelBackgroundColor != 0 ? Color.blue( labelBackgroundColor ) : 1000;
        return arrValues;
    }

    private int getBackgroundColor( View view )
    {
        // Reduces the view's background to one color by unwrapping common drawable wrappers; a
        // view with no background gives 0, the transparent marker.
        Drawable background = view.getBackground();
        int color = 0;
        if ( background != null )
        {
            // Inset and state-list wrappers are unwrapped to the drawable currently in use.
            if ( background instanceof InsetDrawable )
            {
                background = ( (InsetDrawable) background ).getDrawable();
            }
            if ( background instanceof StateListDrawable )
            {
                Drawable drawable = (StateListDrawable) background;
                if ( drawable.getCurrent() != null )
                {
                    background = drawable.getCurrent();
                }
            }
            // For ripples, the first layer is used when it is an inset with content, a state list
            // or a nine-patch.
            if ( background instanceof RippleDrawable )
            {
                RippleDrawable rippleDrawable = (RippleDrawable) background;
                if ( rippleDrawable.getNumberOfLayers() > 0 )
                {
                    Drawable firstLayer = rippleDrawable.getDrawable( 0 );
                    InsetDrawable insetDrawable;
                    if ( firstLayer instanceof InsetDrawable
                            && ( insetDrawable = (InsetDrawable) firstLayer ).getDrawable() != null )
                    {
                        background = insetDrawable.getDrawable();
                    }
                    else if ( firstLayer instanceof StateListDrawable || firstLayer instanceof NinePatchDrawable )
                    {
                        background = firstLayer;
                    }
                }
            }
            if ( background != null && background instanceof StateListDrawable )
            {
                Drawable drawable = (StateListDrawable) background;
                if ( drawable.getCurrent() != null )
                {
                    background = drawable.getCurrent();
                }
            }
            // A gradient is drawn into a 10×10 bitmap and the pixel at (5, 5) is taken.
            if ( background != null && background instanceof GradientDrawable )
            {
                // draw the gradient and take the color in its center
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                Bitmap bitmap = Bitmap.createBitmap( 10, 10, Bitmap.Config.ARGB_8888 );
                Canvas canvas = new Canvas( bitmap );
                gradientDrawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
                gradientDrawable.draw( canvas );
                color = bitmap.getPixel( canvas.getWidth() / 2, canvas.getHeight() / 2 );
                bitmap.recycle();
            }
            else
            {
                // Anything not a gradient starts as black; nine-patch and color drawables then
                // replace this value.
                color = Color.BLACK;
            }
            if ( background != null && background instanceof NinePatchDrawable )
            {
                NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) background;
                // The nine-patch is drawn into a square of its intrinsic height, and the center
                // pixel is taken.
                Bitmap bitmap = Bitmap.createBitmap( ninePatchDrawable.getIntrinsicHeight(), ninePatchDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888 );
                Canvas canvas = new Canvas( bitmap );
                ninePatchDrawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
                ninePatchDrawable.draw( canvas );
                color = bitmap.getPixel( canvas.getWidth() / 2, canvas.getHeight() / 2 );
                bitmap.recycle();
            }
            if ( background != null && background instanceof ColorDrawable )
            {
                // A plain color drawable gives its color directly.
                color = ( (ColorDrawable) background ).getColor();
            }
        }
        return color;
    }

    /**
     * How an active workflow is handled when another solution is opened; see
     * CheckRunninWorkflowHandling.
     */
    public enum WorkflowEndMode
    {
        k_Undefined,
        k_MinimizeWorkflow,
        k_EndWorkflow
    }
}
