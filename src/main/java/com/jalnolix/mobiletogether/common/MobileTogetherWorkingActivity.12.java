package com.jalnolix.mobiletogether.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.HashMap;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int NO_VALUE = -1;
    private static final int DIALOG_DATE_PICKER = 31;

    // PrepareDialog action flags

    private static final int ACTION_NONE			= 0;
    private static final int ACTION_FIRST			=  1;
    private static final int ACTION_FOUR			=  4;
    private static final int ACTION_EIGHTH			=  8;
    private static final int ACTION_TENTH_A			=  9;
    private static final int CODE_28		        =  28;
    private static final int ACTION_EIGHTEENTH		= 18;




    /**
     * Touch listener for signature controls. On an enabled signature, down and move events set
     * preventingScroll and return false, so the drawing gets them and the page does not. Any other
     * view that is not a signature returns false without reaching the page listener. A null view
     * and all other signature events go to the page touch listener.
     */
    class SignatureTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity","MySignatureControlTouchListener: " + MotionEvent.actionToString(event.getAction()));

            if (v != null) {
                if (!(v instanceof SignatureView)) {
                    MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity","   Control is not a signature");
                    return false;
                } else {
                    SignatureView c = (SignatureView) v;
                    if (c.touchEnabled) {
                        int action = event.getAction();
                        // Only down and move are held back, so up and cancel still reach the page
                        // listener.
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                            MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity","   Preventing scroll");
                            preventingScroll = true;
                            return false;
                        }
                    }
                }
            }
            return getPageTouchListener().onTouch(v, event);

        }

    }


    enum VerificationState
    {
        k_nVerificationNone,
        k_nVerificationOk,
        k_nVerificationNok
    }

    enum ControlUpdateKind
    {
        k_nInvalid					,
        k_nButtonPress				,
        k_nSetValueText				,
        k_nSetValueDate				,
        k_nSetValueTime				,
        k_nSetValueDateTime			,
        k_nSetValueBool				,
        k_nSetValueImage			,
        k_nSetValueLong				,
        k_nMessageBoxResult			,
        k_nPlaybackError			,
        k_nBackButton				,
        k_nSubmitButton				,
        k_nTabChange				,
        k_nSnapshot				    ,
        k_nAppendRepeatingElement	,
        k_nDeleteRepeatingElement	,
        k_nManualPageRefresh		,
        k_nScanBarcodeResult		,
        k_nChooseImageResult		,
        k_nUserChosenFileResult			,
        k_nChooseDateResult				,
        k_nChooseTimeResult				,
        k_SetValueMultiSelectCombo		,
        k_GeoMapMarkerClicked           ,
        k_VideoRecordingResult          ,
    }


    private static int defaultState=Activity.RESULT_FIRST_USER;
    final static int[] scratchInts = new int[4];
    final static long[] longBuffer = new long[1];
    final static long[] longTripleBuffer = new long[3];

    private Uri pendingUri = null;
    final ViewIdMap viewIds = new ViewIdMap();
    final private ArrayList<Long> idList = new ArrayList<>();
    boolean activityWasPaused=false;
    boolean finishRequested=false;
    private boolean timerDuringActionHandling=false;
    long[] changedInstanceIds = null;                                                                // Image instances that are currently being reloaded
    boolean awaitingChanges = false;

    int subActivityLandscapeWidth = NO_VALUE;

    boolean mainHadRefresh = false;

    private int activeIndex=NO_VALUE;

    private byte[] pendingImageBytes = null;

    Rect clipBounds;
    Paint paint;

    private int scrollIdleReceivedCount;
    private boolean workflowStartedFromAnotherApp = false;

    final LongSparseArray<Integer> actionRetryCounts = new LongSparseArray<>();
    final ValueHolder[] valueHolders = {new ValueHolder(null)};
    boolean inUpdateValue = false;
    View.OnClickListener clickListener = null;
    View.OnClickListener longClickListener = null;
    private MenuItem currentMenuItem = null;
    private String pendingText = null;
    private Intent pendingIntent = null;
    private Intent deferredIntent = null;
    private long currentItemId = -1L;
    private long[] pendingInstanceIds = null;
    private long pendingInstanceId = -1L;
    private boolean isPending = false;

    static TextToSpeechController contentHelper = null;

    static SparseArray<AudioPlayer> activePlayers = new SparseArray<>();



    /**
     * Rebuilds audio channels from a saved map. The count is under "nChannels" and each entry is
     * keyed by name plus index, e.g. the first path is "sPath0" and its channel id is "nChannel0".
     * A missing "isPlaying" entry reads as false. A null map keeps the main channel and releases
     * the rest.
     */
    void restorePlaybackState(HashMap<String,String> pState) {
        if (pState != null) {
            Integer nCount     = Integer.valueOf(pState.get("nChannels"));
            for (int i=0; i<nCount; ++i) {
                String sUrl    = pState.get("sPath"+String.valueOf(i));
                Integer nChannel    = Integer.valueOf(pState.get("nChannel"+String.valueOf(i)));
                Integer nPredefined = Integer.valueOf(pState.get("nPredefined"+String.valueOf(i)));
                boolean bIsPlaying=Boolean.valueOf(pState.get("isPlaying"+String.valueOf(i)));
                AudioPlayer oChannel = activePlayers.get(nChannel);
                // A player is kept only if its id, URL and playing state all match the saved
                // entry, so a running channel is not restarted.
                boolean bPlayerValid = oChannel != null &&
                        oChannel.playerId == nChannel &&
                        oChannel.sourceUrl != null &&
                        oChannel.sourceUrl.equals(sUrl) &&
                        oChannel.isPlayingSafe() == bIsPlaying;
                if (!bPlayerValid) {
                    // The old player is released before the new one takes its slot in
                    // activePlayers.
                    releasePlayer(nChannel);
                    AudioPlayer oNewPlayer = new AudioPlayer(nChannel, nPredefined);
                    oNewPlayer.sourceUrl = sUrl;
                    // Seek and stop positions are set before reloadAndResume, so the reload starts
                    // from them.
                    oNewPlayer.seekPosition = Integer.valueOf(pState.get("nPlayFrom"+String.valueOf(i)));
                    oNewPlayer.pendingStopTime = Integer.valueOf(pState.get("nPlayTo"+String.valueOf(i)));
                    oNewPlayer.reloadAndResume(bIsPlaying);
                    activePlayers.put(nChannel, oNewPlayer);
                }
            }
        }
        else {
            // Release all channels but not main one
            releaseSecondaryPlayers();
        }
    }


    /**
     * Saves and detaches the workflow only when the solution cannot resume by itself. Players,
     * page resources and views are released in both cases. Background tasks and NDEF push stop
     * only for a user action.
     */
    void minimizeWorkflow(boolean isFromUserAction) {


        if (isFromUserAction) {
            stopBackgroundTasks();
            stopNdefPush(true);
        }

        if (!GetApi().canResumeRunningSolution()) {
            showPendingErrorMessage();

            saveSolutionState();

			String fileName = getSaveRunningSolutionDirectory();
            // A false return shows the API's last error. Exceptions and OutOfMemoryError are only
            // logged, so the release steps below still run.
            try {
				if (!GetApi().saveRunningSolutionState(fileName, true))
                    showLastErrorMessageBox();
            } catch (Exception ex) {
                ex.printStackTrace();
                LogE("Exception in GetApi().SaveRunningSolutionState");
            } catch (OutOfMemoryError er) {
                er.printStackTrace();
                LogE("OOM Error in GetApi().SaveRunningSolutionState");
            }

            // The key is cleared only after the manager has removed the workflow under it.
            WorkflowManager.getInstance().removeWorkflow(m_nWorkflowKey);
            m_nWorkflowKey = 0;

            // Last, set flag that the list of draft files should be refreshed in MainActivity.onResume()
            MobileTogetherActivity.SetRefreshDesignFileListOnResume(true);
        }
        else {
            LogE("why do you call MinimizeWorkflow ?");
        }
        releaseSecondaryPlayers();
        releasePageResources();

        // Dispose media player
        disposeMainPlayer(true);

        disposePageViews();

        HttpRequestHandler.reset();

    }

    /**
     * Writes the instance value from the API into the view chosen by actionCode. inUpdateValue is
     * true while this runs. Codes not listed leave the view unchanged.
     */
    void updateControlValue(View v, TableAbsoluteLayout table, long lInstanceId, int actionCode, ArrayList<TableAbsoluteLayout> pendingRemeasureTables) {

        inUpdateValue = true;
        switch (actionCode) {

            // Check buttons, radio buttons and toggle buttons: only the check mark is updated
            case ACTION_EIGHTH:
            // Codes 8, 16 and 24 share the check-mark update. A view that is not a CheckedTextView
            // must be a CompoundButton, and code 8 needs a ToggleButton.
            case 16:
            case 24: {
                boolean isChecked = GetApi().getInstanceBool(lInstanceId);

                if (v instanceof CheckedTextView) {
                    final CheckedTextView checkedTextView = (CheckedTextView) v;
                    checkedTextView.setChecked(isChecked);
                }
                else {
                    final CompoundButton button = (CompoundButton) v;
                    button.setChecked(isChecked);
                }

                if (actionCode==16 || actionCode==24) {
                    updateCheckedState(v, lInstanceId);
                }
                else if (actionCode==ACTION_EIGHTH) {
                    // Update button drawable on selection instead
                    setButtonDrawableForInstance((ToggleButton)v, lInstanceId);
                }

                break;
            } // Case Check Button / Radio button

            // Text controls
            case ACTION_TENTH_A:
            case 10:
            case 19: {
                String sValue = GetApi().getInstanceValue(lInstanceId);
                // A missing value shows as empty text.
                if (sValue == null)
                    sValue = "";
                // Code 9 with no view but a table writes the value straight into the table cell.
                if (actionCode == ACTION_TENTH_A && v == null && table != null) {
                    table.setCellText(lInstanceId, sValue);
                    table.invalidate();
                    break;
                }
                if (v != null) {
                    // A focused field that is scrolled out of the visible page gives up its focus
                    if (v instanceof FocusableEditText && v.equals(getCurrentFocus())) {
                        View page = getCurrentPageView();
                        if (page != null) {
                            Rect rect = new Rect();
                            page.getHitRect(rect);
                            if (!v.getLocalVisibleRect(rect)) {
                                ((TextView) v).clearFocus();
                            }
                        }
                    }
                    TextView textView = (TextView) v;
                    textView.setText(sValue);
                    // The style from attribute 24 is applied only for code 10, and only when a
                    // movement method is set and attributes 24 and 78 both exist.
                    if (actionCode == 10 && textView.getMovementMethod() != null
                            && GetApi().getAttribute(lInstanceId, 24) != null
                            && GetApi().getAttribute(lInstanceId, 78) != null) {
                        applyAttributeStyle(v, table, lInstanceId, 24);
                    }
                    if (actionCode == ACTION_TENTH_A) {
                        // Only code 9 turns links in the text into links.
                        linkifyText(lInstanceId, textView, sValue);
                    }
                    applyStyle(v, table, lInstanceId);
                }
                break;
            }

            // Combo box
            case 11: {
                MultiSelectSpinner mySpinner = null;
                Spinner spinner = null;
                if ((v instanceof MultiSelectSpinner)) {
                    mySpinner = (MultiSelectSpinner) v;
                }
                // A multi-select spinner with a custom adapter shows the value as its placeholder.
                // Any other view must be a Spinner with an ArrayAdapter<String> and an
                // ItemSelectionListener.
                if (mySpinner != null && mySpinner.customAdapter) {
                    mySpinner.setPlaceholder(GetApi().getInstanceValue(lInstanceId));
                    applyStyle(v, table, lInstanceId);
                } else {
                    spinner = (Spinner) v;
                    ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>) spinner.getAdapter();
                    String val = GetApi().getInstanceValue(lInstanceId);
                    if (val != null) {

                        final ItemSelectionListener sl = (ItemSelectionListener) spinner.getOnItemSelectedListener();
                        // lastSelection is set before setSelection, so the listener already holds
                        // the new value when any selection callback runs. A null value leaves both
                        // selection and style unchanged.
                        sl.lastSelection = val;
                        spinner.setSelection(spinnerArrayAdapter.getPosition(val));

                        applyStyle(v, table, lInstanceId);
                    }
                }

                break;
            }

            // Date Button
            case 12: {
                updateDateButton(lInstanceId, (Button) v);
                break;
            }

            // Button time
            case 13: {
                bindTimeButton(lInstanceId, (Button) v);
                break;
            }

            case 17: {
                final String value = GetApi().getInstanceValue(lInstanceId);
                TextView textView = (TextView) v;
                textView.setText(value != null ? value : "");
                applyStyle(v, table, lInstanceId);
                break;
            }

            case 29: {
                final long progress = GetApi().getInstanceLong(lInstanceId);
                // Views that are not OffsetSeekBar ignore the value.
                if (v instanceof OffsetSeekBar) {
                    final OffsetSeekBar offsetSeekBar = (OffsetSeekBar) v;
                    offsetSeekBar.setOffsetProgress(progress);
                }
                break;
            }

            // Rich Text
            case 32: {
                final MyRichTextView rich = (MyRichTextView) v;
                String sVal = GetApi().getInstanceRichText(lInstanceId);
                // A null rich text keeps the current content.
                if (sVal != null) {
                    rich.setContent(sVal);
                }
                break;
            }

            case 15:
            case ACTION_EIGHTEENTH:
            case 25: {

                // The previous image is released before the new one is decoded.
                releaseImageView(v);

                // Image refresh
                Pair<Boolean, Pair<Bitmap, Drawable>> result
                        = decodeImageForView(v, table, lInstanceId, false, -1);
                boolean bImageLoaded = result.first;
                Bitmap bitmap = result.second.first;
                Drawable drawable = result.second.second;

                final boolean isAspectRatio = (v instanceof StateImageView);

                if (actionCode == 25) { // Signature

                    if (!(v instanceof SignatureView)) {
                        LogE("MobileTogetherWorkingActivity","updateValue: Control is not a signature");
                        return;
                    }
                    SignatureView c = (SignatureView) v;
                    if (!bImageLoaded) {
                        // No signature yet: start with an empty bitmap of the configured size
                        int[] sizeDip = getSignatureSize(lInstanceId);
                        // With no stored signature, a blank bitmap of the configured size is used.
                        // Assigning it to bitmap keeps the not-found branch below from running.
                        c.replaceBitmap(sizeDip[0], sizeDip[1]);
                        bitmap = c.getBitmap();
                    } else if (bitmap != null) {
                        // copy(ARGB_8888, true) gives the signature its own mutable bitmap,
                        // separate from the decoded one.
                        c.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    }
                }

                // Handle image not found:
                if (bitmap == null && drawable == null && !bImageLoaded) {
                    // An instance listed in changedInstanceIds is still reloading and gets the
                    // loading animation. Any other missing image gets the not-found icon.
                    boolean isLoading = false;
                    if (changedInstanceIds != null) {
                        for (int i = 0; !isLoading && i < changedInstanceIds.length; i++) {
                            isLoading = changedInstanceIds[i] == lInstanceId;
                        }
                    }
                    try {
                        if (isLoading) {
                            ((ImageView) v).setImageResource(R.drawable.bitmap_loading_anim);
                            ((AnimationDrawable) (((ImageView) v).getDrawable())).start();
                            if (v instanceof StateImageView) {
                                 ((StateImageView) v).pressed = true;
                            }
                        } else {
                            // Not found/ Not loading: use bitmap not found:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bitmapnotfound);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogE("Error on loading bitmap not found/reloading");
                    } catch (OutOfMemoryError er) {
                        er.printStackTrace();
                        LogE("Error on loading bitmap not found/reloading");
                    }
                }

                if (bitmap != null || drawable != null || isAspectRatio || !bImageLoaded) {
                    // Clear control with current style (if any)
                    v.setBackgroundResource(0);

                    final ImageView imageView = (ImageView) v;
                    // Stays true when there is no current bitmap to compare, so a table is then
                    // remeasured.
                    boolean sizeChanged = true;
                    if (table != null) {
                        // Check if the bitmap was different from what is in the control

                        Bitmap currentBitmap = null;
                        if ((imageView instanceof SignatureView)) {
                            SignatureView c = (SignatureView) imageView;
                            currentBitmap = c.getBitmap();
                        } else {
                            Drawable d = imageView.getDrawable();
                            if (d != null && d instanceof BitmapDrawable) {
                                BitmapDrawable b = (BitmapDrawable) d;
                                currentBitmap = b.getBitmap();
                            }
                        }

                        if (currentBitmap != null) {
                            // Aspect-ratio views compare against their fixed size, not the new
                            // bitmap.
                            if (isAspectRatio) {
                                sizeChanged =
                                        currentBitmap.getWidth() != ((AspectRatioImageView) imageView).fixedWidth
                                                || currentBitmap.getHeight() != ((AspectRatioImageView) imageView).fixedHeight;

                            } else {
                                sizeChanged = currentBitmap.getWidth() != bitmap.getWidth()
                                        || currentBitmap.getHeight() != bitmap.getHeight();
                            }
                        }
                    }

                    // Set bitmap to control
                    if ((!isAspectRatio && bImageLoaded) || bitmap != null) {
                        setImageViewContent(imageView, bitmap, drawable, lInstanceId);
                    }

                    // A table is never remeasured while it is measuring. With a pending list, each
                    // table is added once and left for the caller. Otherwise it is remeasured now,
                    // with focus saved first and scroll restored after.
                    if (table != null && !table.measuring && sizeChanged) {
                        if (pendingRemeasureTables != null) {
                            if (!pendingRemeasureTables.contains(table)) {
                                pendingRemeasureTables.add(table);
                            }
                        } else if (getCurrentPageView() != null) {
                            // Save focus before resize so we can restore:
                            applyFocusedView();

                            table.requestRemeasure();
                            // Restore focus and cursor pos

                            restoreScrollPosition(false, false);
                        }
                    }
                }

                // false asks for the short-click action and true for the long-click action.
                if (GetApi().hasClickAction(lInstanceId, false)) {
                    v.setOnClickListener(getClickHandler());
                }

                if (GetApi().hasClickAction(lInstanceId, true)) {
                    v.setOnLongClickListener(getLongClickHandler());
                }

                break;
            }
        }

        inUpdateValue = false;
    }

    /**
     * Returns true when the caller may go on. With the permission granted, handleErrorCode
     * decides. Without it and outside playback, the permission is requested with code 6, the
     * instance is kept in currentItemId for the result, and false is returned. During playback,
     * error 7 is reported and true is returned.
     */
    boolean ensureLocationPermission(long lInstanceId, boolean isSilent) {
        boolean isGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED;
        if (isGranted) {
            if (!handleErrorCode(lInstanceId, isSilent))
                return false;
        }
        else {
            finishIfIdle(isSilent);
            if (!isPlaybackRunning()) {
                currentItemId = lInstanceId;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        6);
                return false;
            }
            doPlaybackHandleError(7);
        }

        return true;
    }

    int[] getSignatureSize(long instanceId) {
        int [] defaultSize = DefaultImageSize();
        // Both attribute reads share one static buffer. Each result is taken out of size[0] before
        // the next read overwrites it.
        final long[] size = longBuffer;
        // Attribute 59 gives the first entry and 60 the second. Each one falls back to its own
        // default entry, so one can be set while the other stays default.
        return new int[]{
                GetApi().getLongAttribute(instanceId, 59, size) ? (int) size[0] : defaultSize[0],
                GetApi().getLongAttribute(instanceId, 60, size) ? (int) size[0] : defaultSize[1]};
    }

    /**
     * Tears down the running workflow: it stops tasks, clears the provider and NFC flags, and
     * releases media and views. Then it removes the workflow, closes the solution and only after
     * that clears the key.
     */
    void finishWorkflow(boolean isFinite) {

        stopBackgroundTasks();
        stopNdefPush(true);

        WorkflowState state = getWorkflowState();
        if (state != null) {
            state.setProviderId(-1L);
            state.setNfcFlags(false, false);
        }

        releaseSecondaryPlayers();
        releasePageResources();
        // Dispose media player
        disposeMainPlayer(true);
        disposePageViews();

        HttpRequestHandler.reset();

        // Last, set flag that the list of draft files should be refreshed in MainActivity.onResume()
        MobileTogetherActivity.SetRefreshDesignFileListOnResume(true);

        showPendingErrorMessage();

        // cleanUpWorkflow runs only for a finite workflow.
        if (isFinite)
            cleanUpWorkflow();


        WorkflowManager.getInstance().removeWorkflow(m_nWorkflowKey);
        GetApi().closeRunningSolution();
        m_nWorkflowKey = 0L;

        // A pending finish request reopens MobileTogetherActivity only in a non-customized app and
        // only if that activity is not already created. The request flag is then cleared.
        if (finishRequested && !MobileTogetherAppBase.GetInstance().IsAppCustomized())
        {
            if (!MobileTogetherActivity.IsCreated()) {
                Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(MobileTogetherActivityBase.s_m_oApplicationContext);
                if (intent!=null) {
                    startActivity(intent);
                }
            }
            finishRequested=false;
        }
    }

    /**
     * false when no text-to-speech controller exists.
     */
    boolean hasFeature(String ttsFeature) {
        return contentHelper != null && contentHelper.isLanguageSupported(ttsFeature);

    }

}
