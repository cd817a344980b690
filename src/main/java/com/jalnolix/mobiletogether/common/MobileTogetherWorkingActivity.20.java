package com.jalnolix.mobiletogether.common;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

public class MobileTogetherWorkingActivity
	extends MobileTogetherActivityBase 
	implements ActivityCompat.OnRequestPermissionsResultCallback
{
	static boolean inProgressUpdate;
	static boolean itemSelectedPending;
	private static final int REQUEST_CODE_0 = 0;
	private static final int REQUEST_CODE_17 = 17;
	private static final int REQUEST_CODE_1 = 1;
	private static final int REQUEST_CODE_3 = 3;
	private static final int REQUEST_CODE_6 = 6;
	private static final int REQUEST_CODE_8 = 8;
	private static final int REQUEST_CODE_11 = 11;
	static boolean preventingScroll = false;
	private static int requestCounter = 1;
	final ViewIdMap viewIds = new ViewIdMap();
	boolean finishRequested = false;
	private DelayedTask delayedTask = null;
	int currentIndex = -1;
	private final ActionQueue pendingActions2 = new ActionQueue();
	private int pendingCount = 0;
	private int lastValue = -1;
	private boolean fromHomeButton = false;
	boolean firstRun = true;
	View currentView = null;
	private byte[] pendingImageBytes = null;
	private String mImageKey = null;
	int lastResultCode = 0;
    final LongSparseArray<Integer> integersById = new LongSparseArray<Integer>();
	private Uri pendingUri = null;
	final ViewHolder[] viewHolders = new ViewHolder[] { new ViewHolder(null) };
	boolean continueActionHandling = false;
	long[] pendingIds = null;
	private boolean isShortcutStarted = false;
	private String pendingAction = null;
	private String pendingText = null;
	private Intent pendingIntent = null;
	private MobileTogetherContacts pendingContacts = null;
	private MobileTogetherCalendar pendingCalendar = null;
	private long pendingAudioKey = -1;
	private Intent chooseImageCameraIntent = null;
	private boolean isPaused2 = false;

    private int pickerMinute;

	/**
	 * Holds a view passed to canApplyViews(), which may replace it.
	 */
    static class ViewHolder {
		private ViewHolder(View v) {
			view = v; 
		}
		View view;
	}

	class SignatureTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LogE("MobileTogetherWorkingActivity", "MySignatureControlTouchListener: " + MotionEvent.actionToString(event.getAction()));
			int action = 0;
		
			if (v != null)
			{
				if (v instanceof SignatureView)
				{
					if (((SignatureView)v).touchEnabled)
					{
						action = event.getAction();

						switch (action) 
						{
						    case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_MOVE:
				            {
								LogE("MobileTogetherWorkingActivity", "   Preventing scroll");
								// DOWN and MOVE on an enabled signature return false without
								// reaching the shared touch listener. Every other action falls
								// through to it, as do null views and disabled signatures.
								preventingScroll = true;
								return false;
							}
	                    }
					}
				}
				else
				{
					// Non-signature views are never passed to the shared touch listener.
					LogE("MobileTogetherWorkingActivity", "   Control is not a signature");
					return false;
				}
			}
			
			return getTouchListener().onTouch(v, event);
		}
	
	}

	class BaseSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// inProgressUpdate is static, so it blocks re-entry across all seek bar listeners
			// while one update is running, including progress changes caused by that update.
			if (!inProgressUpdate && isUiReady())
			{
				inProgressUpdate = true;
				updateProgress(seekBar, progress);
				inProgressUpdate = false;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}

		void updateProgress(SeekBar seekBar, int progress)
		{
			if (!seekBar.isEnabled())
				return;

			long id = viewIds.getViewId(seekBar);
			if (id == 0) 
				// we are not listening on that view; ignore it
				return;
			
	 		// The shared one-element holder lets canApplyViews substitute another view, so the id
	 		// is read again from whatever view it leaves there.
	 		viewHolders[0].view = seekBar;
	 		if (canApplyViews(viewHolders))
	 		{
				View view = viewHolders[0].view;
				id = viewIds.getViewId(view);
				applyRepeatIndex(id, view, progress);
	 		}
	 		else
	 		{
	 			LogW("IGNORE updateProgress");
	 			
	 			// Only a busy state queues the progress; otherwise the change is dropped.
	 			if (isBusy())
					pendingActions2.queueSeekBarProgress(progress);
	 		}
		}
	}
	
	class SeekBarProgressListener extends BaseSeekBarListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Calls updateProgress directly, without the re-entry guard or the isUiReady check of
			// the base class.
			updateProgress(seekBar, progress);
		}
	}

	class SeekBarStopListener extends BaseSeekBarListener
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			updateProgress(seekBar, seekBar.getProgress());
		}
	}
	
	/**
	 * Reports the progress periodically while the thumb is being dragged.
	 */
	class DelayedSeekBarListener extends BaseSeekBarListener
	{
		long delayMillis;
        long lastProgress = -1;

		DelayedSeekBarListener(long delayMillis)
		{
            super();
			this.delayMillis = delayMillis;
		}

        boolean tracking = false;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
            tracking = true;
            // Reset so the first poll of a new drag is not compared with the last value polled in
            // the previous drag.
            lastProgress = -1;
            // The cast requires every seek bar given this listener to be an OffsetSeekBar; any
            // other SeekBar throws ClassCastException when a drag starts.
            seekBar.postDelayed(new ProgressPoller((OffsetSeekBar)seekBar,this), delayMillis);
		}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            tracking = false;
            // The final value is only reported when it differs from the last polled one, so a drag
            // ending on an already reported value is not sent twice.
            if (seekBar.getProgress() != lastProgress)
                updateProgress(seekBar, seekBar.getProgress());
        }

        class ProgressPoller implements Runnable
        {
            OffsetSeekBar seekBar;
            DelayedSeekBarListener owner;
            
            ProgressPoller(OffsetSeekBar slider, DelayedSeekBarListener owner)
            {
                this.seekBar = slider;
                this.owner = owner;
            }
            
            @Override
            public void run() 
            {
                // This reads and writes the enclosing listener's lastProgress, which is the same
                // instance as owner because onStartTrackingTouch passes this.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() != lastProgress)
                    {
                        lastProgress = seekBar.getProgress();
                        updateProgress(seekBar, seekBar.getProgress());
                    }
                }
                
                // is there another tick?
                if (seekBar != null && owner != null)
                {
                    // Each tick schedules the next one only while the drag lasts, so with
                    // delayMillis 200 the progress is reported at most every 200 ms. Once tracking
                    // ends, the references are dropped and the chain stops.
                    if (owner.tracking)
                        seekBar.postDelayed(new ProgressPoller(seekBar,owner), owner.delayMillis);
                    else
                    {
                        seekBar = null; owner = null;
                    }
                }
            }
        }
		
	}

	class ItemSelectionListener implements AdapterView.OnItemSelectedListener 
	{
		String lastSelection = null;

		@Override
		public void onItemSelected(AdapterView<?> av, View view, int position,
				long id) {
			long vId = viewIds.getViewId(av);
			if (vId != 0)
			{
				String selectedText = av.getItemAtPosition(position).toString();

				// a repeated selection of the same item is only handled
				// when the bound value still differs from it
				if (lastSelection == null || 
                    !lastSelection.equals(selectedText) || 
                    (!GetApi().isSelectionIgnored(vId) && 
                     GetApi().isBound(vId) &&
                     !selectedText.equals(GetApi().getBoundText(vId))))
				{
					lastSelection = null;
					// While busy, the selection is dropped, not queued.
					if (isBusy())
					{
						LogW("IGNORE onItemSelected Spinner");
					}
					else
					{
						applyStyle(av,findContainerOf(av),vId);
						hideProgressState();
						setIntValue(GetApi().selectItem(vId, selectedText, false));
					}
				}
			}

			// handle a deferred refresh
			if (itemSelectedPending)
			{
				itemSelectedPending = false;
				refreshIfReady();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	class MultiSelectionListener implements MultiSelectSpinner.SelectionListener {
		
		@Override
		public void onCancel() {
			// A cancelled multi-selection still resumes timers and actions that were waiting on
			// it.
			checkTimersAndActionsToContinue();
		}

		@Override
		public void onSelectionChanged(MultiSelectSpinner spinner, String[] selectedText) {
			long vId = viewIds.getViewId(spinner);
			if (vId != 0)
			{
				if (isBusy())
				{
					LogW("IGNORE onItemsSelected MultiSelectionSpinner");
				}
				else
				{
					hideProgressState();
					long[] positions = GetApi().selectItems(vId, selectedText);
					playSequence(positions);
				}
			}
		}
	}
	
	class DialogChoiceListener implements DialogInterface.OnClickListener {
		int choice;
		
		DialogChoiceListener(int choice)
		{
			this.choice = choice;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// a negative answer in a two-button dialog cancels the pending close
			if (GetApi().getDialogButtonCount() == 2 && which == DialogInterface.BUTTON_NEGATIVE)
			{
				finishRequested = false;
				fromHomeButton = false;
			}
			removeDialog(20);
			GetApi().chooseDialogOption(choice);
			refreshPlayback(true);
		}
	}
}
