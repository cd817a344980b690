/*
 * Single-line text box bound to a native handle that turns typing into value commits through the
 * activity's API. beforeTextChanged snapshots the text and selection, onTextChanged cancels any
 * pending commit timer, and afterTextChanged either rolls the edit back while a task runs or
 * commits, at once or after an API-supplied delay, depending on the mode read in applyMode.
 * commitText filters out commits that change nothing, and sendValue does the API write,
 * remembering committedValue so an identical value is not sent twice. Focus gain reloads the value
 * and focus loss commits it, while the activity's inUpdateValue flag keeps programmatic setText
 * calls from counting as edits. bind and unbind let one instance be reused for another handle.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

class MyEditText extends EditText implements TextWatcher
{
	/**
	 * Native text box handle; 0 after unbind, which stops commits from timers, focus loss and
	 * editor actions.
	 */
	long handle;
	/**
	 * Set by any user change and by bind; commitText clears it, and together with previousText it
	 * decides whether an unchanged value is still committed.
	 */
	boolean edited = false;
	/**
	 * Text before the latest user edit, captured in beforeTextChanged; null means no edit since
	 * the last commit.
	 */
	String previousText = null;
	/**
	 * Last value sent by sendValue; every setText resets it to null, so the next send is never
	 * skipped as a duplicate.
	 */
	String committedValue = null;
	int savedSelectionStart = 0, savedSelectionEnd = 0;
	boolean commitOnTimer = true;
	/**
	 * From the API; when true, an explicit commit sends even an unchanged value, focus loss always
	 * commits, and Done/Next are listened for in every mode.
	 */
	boolean canCommit = false;
	boolean highlighted;
	int highlightColor;
	Paint fillPaint = null;

	/**
	 * Non-null only after applyMode sees mode 3; onTextChanged cancels the pending timer and
	 * afterTextChanged schedules a fresh one, so only the last edit in a burst is committed.
	 */
	Timer commitTimer = null;

	MyEditText(Context context, long textBoxHandle, boolean highlight, int highlightColor) {
		super(context);
		this.highlighted = highlight;
		this.highlightColor = highlightColor;

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		handle = textBoxHandle;
		
		final MobileTogetherWorkingActivity activity = getActivity();
		
		applyMode();
		
		this.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int i, KeyEvent event)
			{
				// While a task is running, every key except code 4 is consumed so the text cannot
				// change; with no task, keys pass through.
				if(MobileTogetherActivityBase.m_Task != null)
					if(i != 4)
						return true;
				return false;
			}
		});

	}

	/**
	 * makes the EditText view ready for use after update
	 * @param _editTextHandle native handle of the text box
	 */
	void bind(long _editTextHandle) {
		MobileTogetherWorkingActivity activity = getActivity();
		handle = _editTextHandle;
		edited = true;
		previousText = null;
		committedValue = null;
		savedSelectionStart = 0;
		savedSelectionEnd = 0;
		commitOnTimer = true;
		canCommit = activity.GetApi().canCommitTextBox(handle);
		highlighted = false;
		highlightColor = 0;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		// The listener is attached only for a non-zero handle.
		attachTextListener();
		applyMode();
		// The selection is captured now and clamped after layout: a saved range 5..5 on a new
		// three-character text becomes 3..3.
		int ss = this.getSelectionStart();
		int se = this.getSelectionEnd();
		post(() -> {
			int selEnd = this.getText().length();
			this.setSelection(Math.min(ss,selEnd), Math.min(se,selEnd));
			MobileTogetherWorkingActivity.applyKeyboardStyle(MyEditText.this, -1, false);
		});
		setVisibility(VISIBLE);
		setEnabled(true);
		// mimic the textview settings as much as possible:
		setTextColor(getTextColors().getDefaultColor());
		setTextSize(getActivity().getTextSizeMedium());
		setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

		setPaintFlags(getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG)); // remove underline from text paint ...
		// set background from a TextView instance
		TextView tv = new TextView(getContext());
		Drawable bg = tv.getBackground();
		if (bg != null)
			this.setBackground(bg);

		setHint("");
		if(activity.hintColorSaved)
			this.setHintTextColor(activity.defaultHintColor);

		this.setGravity(Gravity.NO_GRAVITY);

		this.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Commits the edited text, directly or after a delay, depending on the text box mode.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		MobileTogetherWorkingActivity activity = getActivity();
		// Programmatic updates raise inUpdateValue, so they neither mark the box edited nor
		// commit.
		if (activity.inUpdateValue)
			return;
		edited = true;
		if (MobileTogetherActivityBase.m_Task != null)  // some activity going on 
		{
			// A running task forbids edits: the text and selection saved in beforeTextChanged are
			// put back, clamped to the restored length, with inUpdateValue raised so the restore
			// does not re-enter here.
			activity.inUpdateValue = true;
			setText(previousText);
			int sellen = this.getText().length();
			int ss = Math.min(savedSelectionStart, sellen);
			int se = Math.min(savedSelectionEnd, sellen);
			ss = Math.max(0, ss);
			this.setSelection(ss, se);
			activity.inUpdateValue = false;
			return;
		}

		if(commitTimer != null)  // delayed commit
		{
			// The delay is read into the first slot of the activity's shared buffer and used in
			// milliseconds; the new Timer replaces the one onTextChanged just cancelled.
			long[] ttt = MobileTogetherWorkingActivity.longBuffer;
			activity.GetApi().getHasStyleValueLong(handle, 102, ttt);
			commitTimer = new Timer();
			commitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread, so the handle is checked again in case it has
					// become 0 since scheduling.
					if(handle != 0 && (commitOnTimer || activity.isBusy()))
						commitText(editable.toString(), false, true, false);
				}
			}, ttt[0]);
		} else if(handle != 0) {
			if(commitOnTimer || activity.isBusy())
				commitText(editable.toString(), false, true, false);
		}
		activity.refreshControls();
	}

	/**
	 * Explicitly picks up the current value and commits it
	 * @return result of the commit
	 */
	boolean commitCurrent()
	{
		// doOSBeep true makes this an explicit commit that sends through sendValue directly
		// instead of posting.
		return commitText(getText().toString(), true, false, false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		MobileTogetherWorkingActivity activity = getActivity();
		if (activity.inUpdateValue)
			return;
		// Not overwritten while inUpdateValue is set, so a rollback or reload keeps the last user
		// snapshot.
		previousText = s.toString();
		savedSelectionStart = getSelectionStart();
		savedSelectionEnd = getSelectionEnd();
	}

	MobileTogetherWorkingActivity getActivity()
	{
		// Requires the view to be created with a MobileTogetherWorkingActivity as its context; any
		// other context makes the cast throw.
		return (MobileTogetherWorkingActivity)getContext();
	}

	void clearHighlight() {
		highlighted = false;
	}

	@Override
	public void draw(Canvas canvas) {
		if(highlighted)
		{
			fillPaint.setColor(highlightColor);
			// Offset by the horizontal scroll so the fill stays under the visible area when long
			// text scrolls the canvas.
			int sx = getScrollX();
			canvas.drawRect(0+sx, 0, canvas.getWidth()+sx, canvas.getHeight(), fillPaint);
		}
		super.draw(canvas);
	}

	void unbind() {
		handle = 0;
		// With handle 0, later callbacks skip commits; removing the listener keeps edits away from
		// afterTextChanged until attachTextListener runs again.
		removeTextChangedListener(this);
	}

	@Override
	public void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		boolean selectStart = false;
		if (focused && handle != 0 && canCommit) {
			MobileTogetherWorkingActivity activity = getActivity();
			// A handle the API no longer accepts ends the handler before any reload or selection
			// change.
			if (!activity.GetApi().isTextBoxValid(handle)) {
				MobileTogetherActivityBase.LogW("MobileTogether", "ignore MyEditText::onFocusChanged");
				return;
			}
			String s = activity.GetApi().getValueText(handle, true);
			String oldText = getText().toString();
			if(s == null)
				s = "";
			if(oldText == null)
				oldText = "";
			if (!oldText.equals(s)) {
				// The reload raises inUpdateValue and then restores its earlier value, so it is
				// not treated as an edit.
				boolean sv = activity.inUpdateValue;
				activity.inUpdateValue = true;
				this.setText(s);
				activity.inUpdateValue = sv;
			}
			int l = s.length();
			// special case: percent sign - select the text before it
			if (l > 0 && (s.charAt(l - 1) == '%' || s.charAt(l - 1) == '\u2030')) {
				this.setSelection(0, l - 1);

				// move selection again once the view has been updated
				selectStart = false;
				this.post(new Runnable()
				{
					public void run()
					{
						MyEditText.this.setSelection(0, l-1);
					}
				});
			} else if (l == 0 && oldText.equals(s))
				selectStart = true;
		} else if (focused && getText().length() == 0)
			selectStart = true;

		if (selectStart) {
			this.setSelection(0);
			this.post(() -> {
				this.setSelection(0);
			});
		}
		// Losing focus commits explicitly when the box can commit, or when it was edited in a mode
		// without immediate commits (commitOnTimer clear, or a delay timer present).
		if (!focused && handle != 0 && ((edited && (!commitOnTimer || commitTimer != null)) || canCommit)) {
			commitText(getText().toString(), true, false, false);
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Cancels the delayed commit scheduled for the previous edit; afterTextChanged schedules a
		// new one.
		if(commitTimer != null)
			commitTimer.cancel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while the activity is busy.
		if (getActivity().isBusy())
			return true;
		return super.onTouchEvent(event);
	}


	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);   	
		// Any text replacement forgets the last committed value, so sendValue will not skip the
		// next commit as a duplicate.
		committedValue = null;
	}

	/**
	 * Sends the text box value to the API
	 * @param text String value
	 * @param doOSBeep true - explicit commit; the value is sent even if it equals the last committed one when the text box can commit
	 * @param sendToApi passed on to the activity before the value is sent
	 * @param skipThrow passed on to the activity before the value is sent
	 * @return true if the API returned a result, otherwise false
	 */
	private boolean sendValue(String text, boolean doOSBeep, boolean sendToApi, boolean skipThrow) {
		// A value equal to the last one sent is skipped, except for an explicit commit on a box
		// that can commit.
		if((!doOSBeep || !canCommit) && committedValue != null && committedValue.equals(text)) {
			return false;
		}
		MobileTogetherWorkingActivity activity = getActivity();
		if (!activity.GetApi().isTextBoxValid(handle))
			return false;
		// If the API already holds this value, nothing is written and the controls are only
		// refreshed.
		if (activity.GetApi().getValueText(handle).equals(text)) {
			activity.refreshControls();
			return false;
		}
		activity.saveFocusState(sendToApi, this, skipThrow);
		activity.lastCommittedEditText = this;
		// The last argument is true only for non-explicit commits while commitOnTimer is set or
		// the activity is idle; the returned array goes to playSequence, and a null array makes
		// the result false.
		long[] nn = activity.GetApi().setValueText(handle, text, !doOSBeep && (commitOnTimer || !activity.isBusy()));

		activity.playSequence(nn);
		committedValue = text;
		return nn != null;
	}

	/* 	called when done editing text. 
	 */
	private boolean commitText(String s, boolean doOSBeep, boolean sendToApi, boolean skipOnError) { // s is the getText()
		// Unchanged text (empty with no snapshot, or equal to previousText) is dropped unless this
		// is an explicit commit after an edit: previousText "ab", s "ab", edited true goes on with
		// doOSBeep true but returns false with doOSBeep false.
		if (previousText == null && s.length() == 0
				|| (previousText != null && previousText.equals(s))) {
					if (!edited || doOSBeep == false)
						return false;
				}
		boolean ok = true;
		if (doOSBeep) {
			ok = sendValue(s, true, sendToApi, skipOnError);
		} else {
			MobileTogetherWorkingActivity activity = getActivity();
			// On the non-explicit path, a box that can commit first asks MaySetValueText and
			// reports false on refusal; otherwise the send is posted to the UI thread and rereads
			// getText, so it sends the text current at that moment, not s, and true is returned
			// before it runs.
			if (canCommit && !activity.GetApi().MaySetValueText(handle, s))
				ok = false;
			else {
				// mark an edit text update as pending until the posted commit has run
				MobileTogetherWorkingActivity.finishEditingPending = true;
				this.post(new Runnable() {public void run() {
					MobileTogetherWorkingActivity.finishEditingPending = false; 
					sendValue(getText().toString(), doOSBeep, sendToApi, skipOnError);}});
			}
		}
		// Reset on every path past the early return, including a refused or deferred send.
		previousText = null;
		edited = false;
		return ok;
	}

	void applyMode() {
		MobileTogetherWorkingActivity activity = getActivity();
		canCommit = activity.GetApi().canCommitTextBox(handle);
		int textBoxMode = activity.GetApi().getTriggerAction(handle);
		// Modes other than 1, 2 and 3 leave commitOnTimer and commitTimer unchanged.
		switch (textBoxMode) {
			case 3:
				commitOnTimer = true;
				if (commitTimer == null)
					commitTimer = new Timer();
				break;

			case 2:
				commitOnTimer = false;
				if (commitTimer != null)
					commitTimer.cancel();
				commitTimer = null;
				break;

			case 1:
				commitOnTimer = true;
				if (commitTimer != null)
					commitTimer.cancel();
				commitTimer = null;
				break;
		}

		// Apply event handlers so that the changes are picked up and committed
		if(!commitOnTimer || canCommit) {
			setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int id, KeyEvent event) {
					if ((id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) && handle != 0) {
						if ( !activity.inUpdateValue && (edited || canCommit)) {
							commitText(v.getText().toString(), true, false, id == EditorInfo.IME_ACTION_NEXT);
						}
					}
					return false;
				}
			});
		} else
			setOnEditorActionListener(null);
	}

	/**
	 * Style 50 tells whether the keyboard offers suggestions while typing.
	 */
	void showSuggestions() {
		boolean suggestions = getActivity().GetApi().getStyleFlag(handle, 50);
		// Only the no-suggestions flag is added or cleared; the rest of the input type is kept.
		setInputType(suggestions ? getInputType() & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	void highlight(int color) {
		highlighted = true;
		highlightColor = color;
	}

	void attachTextListener() {
		// With handle 0 the listener stays off, so an unbound box never commits through text
		// changes.
		if (handle != 0) {
			this.addTextChangedListener(this);
		}
	}
}
