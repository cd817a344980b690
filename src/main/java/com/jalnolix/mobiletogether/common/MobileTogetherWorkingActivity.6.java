package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class MobileTogetherWorkingActivity extends
        MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Marks an unset index or width, as in activeIndex and subActivityLandscapeWidth.
     */
    private static final int NO_VALUE = -1;

    private static final int ACTION_CODE_2 = 2;
    private static final int ACTION_CODE_5 = 5;
    private static final int ACTION_CODE_6 = 6;
    private static final int ACTION_CODE_7 = 7;
    private static final int ACTION_CODE_8 = 8;
    /**
     * Evaluates to 9, the same value as ACTION_NINTH_ALT.
     */
    private static final int ACTION_NINTH = ACTION_CODE_8 + 1;

    static final int BUTTON_INDEX_THIRD = 2;

    static boolean ignorePlaybackRequests;

    private static final int ACTION_NINTH_ALT = 9;

    private static final int CODE_28 = 28;

    // related to date dialog
    private long dateStateLong;
    private int pickerYear;
    private int month;
    private int day;

    private Uri pendingUri = null;
    /**
     * Static, so every instance shares it; a non-empty list counts as having sub views when the
     * menu is built.
     */
    private static ArrayList<MobileTogetherWorkingSubActivity> subActivities = new ArrayList<MobileTogetherWorkingSubActivity>();

    final NodeCache viewIds = new NodeCache();
    private final ArrayList<Long> idList = new ArrayList<Long>();
    boolean activityWasPaused = false;
    private Handler handler = null;
    String activeSolutionDesignPath = "";
    boolean awaitingChanges = false;
    int subActivityLandscapeWidth = NO_VALUE;
    Set<CanvasLayout> layoutViews = new HashSet<CanvasLayout>();
    private int activeIndex = NO_VALUE;
    static final int[] scratchInts = new int[4];

    // for time dialog
    private int pickerHour;
    private int pickerMinute;
    LongSparseArray<Boolean> actionStates = new LongSparseArray<Boolean>();

    private boolean fromHomeButton = false;
    private MenuItem optionsMenuItem = null;
    private boolean optionsMenuFlag = false;

    // to support NFC technology
    static NfcAdapter nfcAdapter = null;

    /**
     * Results passed to onVerificationResult from dialog 36; this activity never produces
     * k_nVerificationNone.
     */
    enum VerificationState {
        k_nVerificationNone, k_nVerificationOk, k_nVerificationNok
    }

    /**
     * The choice is the button index as the API numbers it, which may differ from the Android slot
     * (positive, negative or neutral) the button sits in.
     */
    class DialogChoiceListener implements android.content.DialogInterface.OnClickListener {
        int choice;

        DialogChoiceListener(int ichoice) {
            choice = ichoice;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only in dialog mode 2 does the negative button clear finishRequested and
            // fromHomeButton. This drops a finish that was waiting on the user's answer.
            if (GetApi().getDialogMode() == 2 && which == DialogInterface.BUTTON_NEGATIVE) {
                // the user declined
                finishRequested = false;
                fromHomeButton = false;
            }

            // Removed before reporting the choice, so a dialog 20 shown in response is built anew
            // instead of reusing this one.
            removeDialog(20);
            GetApi().onDialogButtonClicked(choice);
            refreshPlayback(true);
        }
    }

    /**
     * Builds each managed dialog from the Bundle passed when it is shown. The framework caches a
     * created dialog per id and reuses it, so handlers call removeDialog to make the next show
     * rebuild it from fresh args.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 20: {
                // modal dialog
                boolean cancelable = false;
                AlertDialog.Builder b = new AlertDialog.Builder(this);

                final int cancelBtn = args.getInt("backBtn");
                final int kind = args.getInt("kind");
                final int nBtns = args.getInt("buttons");

                b.
                        setMessage(args.getString("msg")).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(args.getString("title"));
                if (nBtns == 1)
                    b.setNeutralButton(args.getString("button0"), new DialogChoiceListener(0));
                else if (nBtns == 2) {
                    int btnIdx;
                    int notBtnIdx;
                    // Kind 5 puts button1 in the positive slot and button0 in the negative one.
                    // The listener still reports the original index, so the API sees the same
                    // numbers whatever the placement.
                    if (kind == 5) {
                        btnIdx = 1;
                        notBtnIdx = 0;
                    } else {
                        btnIdx = 0;
                        notBtnIdx = 1;
                    }
                    b.setPositiveButton(args.getString("button" + String.valueOf(btnIdx)), new DialogChoiceListener(btnIdx));
                    b.setNegativeButton(args.getString("button" + String.valueOf(notBtnIdx)), new DialogChoiceListener(notBtnIdx));
                } else if (nBtns == 3) {
                    final int androidVer = Build.VERSION.SDK_INT;
                    final boolean atLeast22 = (androidVer >= 22);
                    final boolean atLeast23 = (androidVer >= 23);

                    int positiveIdx;
                    int negativeIdx;
                    int neutralIdx;

                    // With three buttons and kind 6, button2 always takes the positive slot. On
                    // API 22 only, button1 goes to neutral and button0 to negative; on every other
                    // level the two swap. All other kinds map 0, 1 and 2 to positive, negative and
                    // neutral.
                    if (kind == 6) {
                        positiveIdx = 2;
                        if (!atLeast23 && atLeast22) {
                            neutralIdx = 1;
                            negativeIdx = 0;
                        } else {
                            neutralIdx = 0;
                            negativeIdx = 1;
                        }
                    } else {
                        positiveIdx = 0;
                        neutralIdx = 2;
                        negativeIdx = 1;
                    }

                    b.setPositiveButton(args.getString("button" + String.valueOf(positiveIdx)), new DialogChoiceListener(positiveIdx));
                    b.setNegativeButton(args.getString("button" + String.valueOf(negativeIdx)), new DialogChoiceListener(negativeIdx));
                    b.setNeutralButton(args.getString("button" + String.valueOf(neutralIdx)), new DialogChoiceListener(neutralIdx));
                }

                // Kinds 4, 5 and 6 can be dismissed with Back only when a back-button index was
                // given; -1 means none, so the dialog is not cancelable. All other kinds are
                // always cancelable.
                final boolean byBack = (kind == 4 || kind == 5 || kind == 6);
                cancelable = !(byBack && cancelBtn == -1);
                if (cancelable) {
                    b.setCancelable(true);
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(20);
                            fromHomeButton = false;
                            if (byBack) { // back button index
                                GetApi().onDialogButtonClicked(cancelBtn);
                            } else { // last button
                                // Cancelling a kind outside 4 to 6 reports the last button, nBtns
                                // - 1. For example, three buttons report 2; with nBtns 0 or a
                                // missing key, which reads as 0, this reports -1.
                                GetApi().onDialogButtonClicked(nBtns - 1);
                            }
                            refreshPlayback(true);
                        }
                    });
                } else {
                    b.setOnCancelListener(null);
                    b.setCancelable(false);
                }

                final AlertDialog result = b.create();
                // Taps outside never close the dialog; only a button or, when allowed, Back does.
                result.setCanceledOnTouchOutside(false);
                return result;
            }

            // date picker dialog
            case 18: {
                // Must run before the constructor, which reads pickerYear, month and day from the
                // restored state.
                restoreDateState(args);
                DatePickerDialog d = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
                                // The month arrives zero-based from DatePicker, so January is 0,
                                // and it is passed on unchanged.
                                onDateSet2(dateStateLong, arg1, arg2, arg3);
                                removeDialog(18);
                            }
                        },
                        pickerYear, month, day);
                d.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    // A date of -1, -1, -1 is reported only for the cancel button
                                    // and only when dateStateLong is 0. Dismissing with Back just
                                    // resumes timers and actions.
                                    final boolean tryReleaseApi = (dateStateLong == 0);
                                    if (tryReleaseApi)
                                        GetApi().setDate(-1L, -1L, -1L);
                                    checkTimersAndActionsToContinue();
                                    removeDialog(18);
                                }
                            }
                        });
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        checkTimersAndActionsToContinue();
                    }
                });
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                // Calendar.set(year, month, date) with month 0 is January, so the earliest date is
                // 1 January of year 1 in the default time zone. The time of day keeps its current
                // value.
                c.set(1, 0, 1);
                d.getDatePicker().setMinDate(c.getTimeInMillis());
                d.setCanceledOnTouchOutside(false);
                return d;
            }

            case 36: {
                String dlgTitle = args.getString("Title");
                String dlgText = args.getString("Question");

                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Yes maps to k_nVerificationOk and No to k_nVerificationNok. The
                                // dialog cannot be cancelled, so one of the two is always
                                // reported.
                                onVerificationResult(VerificationState.k_nVerificationNok);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                onVerificationResult(VerificationState.k_nVerificationOk);
                                break;
                            default:
                                break;
                        }

                    }
                };


                builder.setTitle(dlgTitle)
                        .setMessage(dlgText)
                        .setPositiveButton(R.string.mobcore_MessageBox_Yes, dlgListener)
                        .setNegativeButton(R.string.mobcore_MessageBox_No, dlgListener)
                        .setCancelable(false);

                AlertDialog resultDialog = builder.create();
                resultDialog.setCanceledOnTouchOutside(false);
                return resultDialog;
            }

            // time picker dialog
            case 19: {
                // Must run before the constructor, which reads pickerHour and pickerMinute.
                restoreTimePickerState(args);
                TimePickerDialog tpd = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker arg0, int arg1, int arg2) {
                                onTimeSet2(dateStateLong, arg1, arg2);
                                removeDialog(19);
                            }
                        },
                        pickerHour, pickerMinute,
                        DateFormat.is24HourFormat(this));
                tpd.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(19);
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    final boolean tryReleaseApi = (dateStateLong == 0);
                                    if (tryReleaseApi)
                                        GetApi().setTime(-1, -1);
                                    checkTimersAndActionsToContinue();
                                }
                            }
                        });
                tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(19);
                        checkTimersAndActionsToContinue();
                    }
                });
                tpd.setCanceledOnTouchOutside(false);
                return tpd;
            }

            case 41:
            case 42: {
                // Ids 41 and 42 share this dialog; only the title and message differ by id.
                final int nfcTitle = getNfcDisabledTitle(id);
                final int nfcTextMessage = getNfcMessageRes(id);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder2.setMessage(nfcTextMessage)
                        .setTitle(nfcTitle)
                        .setPositiveButton(R.string.dlg_settings,
                                new DialogInterface.OnClickListener() {

                                    // Unlike the ignore and cancel paths, going to settings does
                                    // not resume timers and actions.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        // The static adapter is read into a local, so the null
                                        // check and the call use the same reference. If the
                                        // adapter is null, neither settings screen opens.
                                        final NfcAdapter adapter = nfcAdapter;
                                        if (adapter != null && !adapter.isEnabled()) {
                                            // A disabled adapter takes priority; the NFC sharing
                                            // settings open only when NFC is on but NDEF push is
                                            // off.
                                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                        } else {
                                            final NfcAdapter sharingAdapter = nfcAdapter;
                                            if (sharingAdapter != null && !sharingAdapter.isNdefPushEnabled())
                                                startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
                                        }
                                    }
                                }).setNegativeButton(R.string.dlg_ignore,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        checkTimersAndActionsToContinue();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        checkTimersAndActionsToContinue();
                                    }
                                });

                AlertDialog dialog = builder2.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }

            case 25:
            case 26:
            case 27:
            case 46: {
                final int locationTitle = getLocationErrorTitle(id);
                final int locationTextMessage = getLocationMessageRes(id);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder2.setMessage(locationTextMessage)
                        .setTitle(locationTitle)
                        .setPositiveButton(R.string.dlg_settings,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                }).setNegativeButton(R.string.dlg_ignore,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        // For id 46, ignoring or cancelling does not resume timers
                                        // and actions; ids 25, 26 and 27 do.
                                        if (id != 46)
                                            checkTimersAndActionsToContinue();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        if (id != 46)
                                            checkTimersAndActionsToContinue();
                                    }
                                });

                AlertDialog dialog = builder2.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;

            }

            case 37: {
                String dlgTitle = args.getString("Title");
                String dlgText = args.getString("Question");

                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);

                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Resume has an effect only when canResumePlayback() allows it.
                                // Otherwise the dialog closes and playback requests stay ignored.
                                if (canResumePlayback()) {
                                    ignorePlaybackRequests = false;
                                    refreshLayout();
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                stopPlaybackTest();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                };

                builder.setTitle(dlgTitle)
                        .setMessage(dlgText)
                        .setPositiveButton(R.string.playback_abortquery_abort, dlgListener)
                        .setNegativeButton(R.string.playback_abortquery_resume, dlgListener)
                        .setCancelable(false);


                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }

            case 44: {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder.setMessage(R.string.mobcommon_CannotSuspendSolutionWhenModalDialogIsOpen).
                        setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        checkTimersAndActionsToContinue();
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null)
                                    dialog.dismiss();
                                checkTimersAndActionsToContinue();
                            }
                        });

                AlertDialog result = builder.create();
                result.setCanceledOnTouchOutside(false);
                return result;
            }

            case 40: {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder.setMessage("")
                        .setMessage(R.string.playback_automated_test_run)
                        .setPositiveButton(R.string.playback_next_step, null)
                        .setNegativeButton(android.R.string.cancel, null);

                final AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // we override the action to keep the dialog box open and visible after the click
                        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        // The positive button's listener is replaced in onShow because buttons
                        // only exist once the dialog is shown. The default listener would also
                        // close the dialog, but here it stays open across steps.
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                doPlaybackPostNextStepOrStop(true);
                            }
                        });

                        b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Cancel closes the dialog first and then stops the playback test.
                                dialog.cancel();
                                stopPlaybackTest();
                            }
                        });
                    }
                });

                // allow the user to interact with the UI below the dialog
                Window window = alert.getWindow();
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog to the activity beneath,
                // so the solution stays usable while the step bar sits at the bottom.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                // remove the dimmed background
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                return alert;
            }

            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * Menu item ids are string resource ids, so a selection handler has to match on those. Items
     * are added only when m_Task is null; otherwise optionsMenuItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Nothing is added while the activity is finishing, and the superclass result is returned
        // as is.
        if (isFinishing())
            return result;

        if (m_Task == null) {
            MenuItem item;
            // Customized apps show neither the finish/back item nor the suspend item.
            if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                // The same slot offers either finishing the solution or plain Back, depending on
                // whether the solution can be finished.
                if (GetApi().canFinishSolution()) {
                    item = menu.add(0, R.string.mobcore_FinishSolutionBackToOverview, 0,
                            this.getString(R.string.mobcore_FinishSolutionBackToOverview));

                } else {
                    item = menu.add(0, R.string.mobcore_Back, 0, this.getString(R.string.mobcore_Back));
                }
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }
            if (!GetApi().isSuspendDisabled() && !MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                item = menu.add(0, R.string.mobcore_SuspendSolutionBackToOverview, 0,
                        this.getString(R.string.mobcore_SuspendSolutionBackToOverview));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }

            // add "Refresh" option
            boolean hasSubViews = !subActivities.isEmpty() || awaitingChanges;
            // With sub views open, Refresh still appears if the main view had it, using the
            // disabled icon when refresh is not enabled. This keeps the item in place across
            // views.
            if (GetApi().isRefreshEnabled() || (hasSubViews && getMainActivity().mainHadRefresh)) {
                item = menu.add(0, R.string.mobcore_Refresh, 0, this.getString(R.string.mobcore_Refresh));
                int resId = 0;
                if (GetApi().isRefreshEnabled())
                    resId = R.drawable.ic_refresh;
                else
                    resId = R.drawable.ic_refresh_disabled;
                item.setIcon(resId);
                if (isLightTheme()) {
                    item.getIcon().setColorFilter(s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Clears any filter a light theme applied, so the icon does not keep that
                    // tint.
                    item.getIcon().setColorFilter(null);
                }
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }

            final AppSettings.ServerEntry currentServer = getSettings().findServer(GetApi().getServerKey());
            // Sending the infoset is offered only for an embedded server entry; an unknown server
            // key gives null and no item.
            if (currentServer != null && currentServer.embeddedServer) {
                item = menu.add(0, R.string.mobcore_SendInfosetToEmbeddedServerMenu, 0,
                        this.getString(R.string.mobcore_SendInfosetToEmbeddedServerMenu));
                result = true;
            }

            if (addSubmitMenuItem(menu)) {
                // The submit item is shown only as a disabled placeholder when addSubmitMenuItem
                // adds none but sub views exist and the main view had Submit.
                result = true;
            } else if (hasSubViews && getMainActivity().mainHadSubmit) {
                // show the submit button as disabled
                item = menu.add(0, R.string.mobcore_Submit, 0, this.getString(R.string.mobcore_Submit));
                item.setIcon(R.drawable.send_disabled);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                if (isLightTheme()) {
                    item.getIcon().setColorFilter(s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                } else {
                    item.getIcon().setColorFilter(null);
                }
            }

            if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                if (!MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous()) {
                    // The item id is the settings command, while the title shows the user name and
                    // password entry.
                    item = menu.add(0, R.string.mobcore_menu_cmd_settings, 0, R.string.mobcore_UsernameAndPassword);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }

                if (MobileTogetherAppBase.GetInstance().GetMayResetPersistentData()) {
                    final AppSettings.DesignEntry design = this.GetDesignData();
                    // Reset is offered only when the current server holds file content for this
                    // design.
                    if (design != null && this.getSettings().getCurrentServer().hasFileContent(design)) {
                        item = menu.add(0, R.string.mobcore_reset_solution, 0, R.string.mobcore_reset_solution);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }

                item = menu.add(0, R.string.mobcore_menu_cmd_about, 0, R.string.mobcore_menu_cmd_about);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }

            if (GetApi().isPlaybackRunning()) {
                // The step item appears only once a running playback has actually started.
                if (!isPlaybackNotStarted()) {

                    item = menu.add(0, R.string.playback_step, 0,
                            this.getString(R.string.playback_step));
                    item.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (isLightTheme()) {
                        item.getIcon().setColorFilter(s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        item.getIcon().setColorFilter(null);
                    }
                    result = true;
                }
            }
        } else
            optionsMenuItem = null;

        return result;
    }
}
