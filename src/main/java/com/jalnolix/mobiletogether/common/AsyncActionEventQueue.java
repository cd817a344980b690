/*
 * Queues UI, media, NFC, push, purchase and command events as MyAsyncActionEvent records. It
 * replays them one at a time, in the order they were added, against a
 * MobileTogetherWorkingActivity. Each queue method sets the event's type and usually its detail,
 * fills only the fields that kind needs, and appends the event to the end of the list.
 * dispatchNextEvent removes the head and routes it first by type, then by detail, mostly calling a
 * core API callback and passing the result to processActionResult. Callers must make sure the list
 * is not empty before dispatching; the has methods report whether certain kinds are still waiting.
 */
package com.jalnolix.mobiletogether.common;

import java.util.ArrayList;
import java.util.HashMap;

class AsyncActionEventQueue extends ArrayList<MyAsyncActionEvent>
{
	/**
	 * Starts at 1000, and dispatchNextEvent puts it back to 1000 whenever taking the head leaves
	 * the queue empty; nothing else in this class changes it.
	 */
	long delayMillis = 1000;

	void queueCheckBoxClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControlCheckBox_OnClick;
		this.add(pMsg);
	}

	/**
	 * bBranchClick is carried through to onControlClick at dispatch; the clicked control itself is
	 * not stored and is looked up only when the event runs.
	 */
	void queueControlClick(boolean bBranchClick)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControl_OnClick;
		pMsg.branchClick = bBranchClick;
		this.add(pMsg);
	}

	void queueRadioButtonClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControlRadioButton_OnClick;
		this.add(pMsg);
	}

	void queueSwitchClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControlSwitch_OnClick;
		this.add(pMsg);
	}

	void queueTimeClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControlTime_OnClick;
		this.add(pMsg);
	}

	void queueRefreshClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nRefreshButton_Pressed;
		this.add(pMsg);
	}

	void queueSubmitClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nSubmitButton_Pressed;
		this.add(pMsg);
	}

	void queueAudioRecordingCompleted()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAudioRecording;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		this.add(pMsg);
	}

	void queueNfcPushCompleted()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nNFCPushCompleted;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		this.add(pMsg);
	}

	/**
	 * Leaves detail unset because dispatch handles this type without reading detail;
	 * queueReloadOnReshow does the same.
	 */
	void queuePhoneSettingsChanged()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nPhoneSettingsChanged;
		this.add(pMsg);
	}
	
	void queueReloadOnReshow()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nReloadPageOnReshow;
		this.add(pMsg);
	}
	
	void queueTextToSpeechCompleted()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nTextToSpeech;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		this.add(pMsg);
	}

	void queueTextToSpeechStarted()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nTextToSpeech;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nStarted;
		this.add(pMsg);
	}
	
	/**
	 * The name travels in the shared message field, which other kinds use for error or debug text;
	 * dispatch passes command, message and commandArgs unchanged to sendCoreCommand.
	 */
	void queueCommand(int command, String name, String[] args)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nCommand;
		pMsg.command = command;
		pMsg.message = name;
		pMsg.commandArgs = args;
		this.add(pMsg);
	}

	/**
	 * Only phone-settings, reload-on-reshow and data-less push events count; queued clicks, media
	 * or command events do not. For example, a queue holding only a submit click returns false.
	 */
	boolean hasPendingEvents()
	{
		return hasPhoneSettingsChanged() || hasReloadPageOnReshow() || hasPushNotificationWithoutData();
	}
	
	boolean hasPhoneSettingsChanged()
	{
		return findEventByAction(MyAsyncActionEvent.ActionType.k_nPhoneSettingsChanged) != null;
	}
	
	/**
	 * Looks only at the first push event in the queue, so if that one carries data, a later
	 * data-less one is not seen.
	 */
	boolean hasPushNotificationWithoutData()
	{
		MyAsyncActionEvent evt = findEventByAction(MyAsyncActionEvent.ActionType.k_nPushNotification);
		return evt != null && evt.pushData == null;
	}
	
	boolean hasReloadPageOnReshow()
	{
		return findEventByAction(MyAsyncActionEvent.ActionType.k_nReloadPageOnReshow) != null;
	}
		
	/**
	 * progress is passed to applyRepeatIndex together with the control that is found at dispatch
	 * time.
	 */
	void queueSeekBarProgress(int progress)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControlSeekBar_UpdateProgress;
		pMsg.progress = progress;
		this.add(pMsg);
	}

	void queueAudioStarted(int info)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAudio;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nStarted;
		pMsg.audioCode = info;
		this.add(pMsg);
	}

	void queueDateClick()
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nDesignControlDate_OnClick;
		this.add(pMsg);
	}

	/**
	 * cloneInstance is forwarded unchanged to handleBackPressed at dispatch.
	 */
	void queueBackButtonClick(boolean cloneInstance)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAction;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nBackButton_Pressed;
		pMsg.cloneInstance = cloneInstance;
		this.add(pMsg);
	}

	void queueAudioCompleted(int info)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAudio;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		pMsg.audioCode = info;
		this.add(pMsg);
	}

	void queueAudioError(int what, String message)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAudio;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nError;
		pMsg.audioCode = what;
		pMsg.message = message;
		this.add(pMsg);
	}
	
	void queueTextToSpeechError(String message)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nTextToSpeech;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nError;
		pMsg.message = message;
		this.add(pMsg);
	}

	/**
	 * id is not the player itself; dispatch uses it as a key to load the player handle through
	 * loadInstanceDataInfo.
	 */
	void queueVideoStarted(long id)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nVideo;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nStarted;
		pMsg.videoId = id;
		this.add(pMsg);
	}

	void queueAudioRecordingError(String message)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nAudioRecording;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nError;
		pMsg.message = message;
		this.add(pMsg);
	}

	void queueVideoCompleted(long id)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nVideo;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		pMsg.videoId = id;
		this.add(pMsg);
	}

	void queueVideoError(long id, String message)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nVideo;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nError;
		pMsg.videoId = id;
		pMsg.message = message;
		this.add(pMsg);
	}

	void queueNfcMessageReceived(MobileTogetherNfcMessage msg)
	{
		MyAsyncActionEvent pMsg = new MyAsyncActionEvent();
		pMsg.type = MyAsyncActionEvent.ActionType.k_nNFCMessageReceived;
		pMsg.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		pMsg.nfcMessage = msg;
		this.add(pMsg);
	}
	
	/**
	 * data may be null; dispatch then skips applyStringMap but still reports the notification, and
	 * hasPushNotificationWithoutData can find the event.
	 */
	void queuePushNotification(HashMap<String, String> data)
	{
		MyAsyncActionEvent evt = new MyAsyncActionEvent();
		evt.type = MyAsyncActionEvent.ActionType.k_nPushNotification;
		evt.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		evt.pushData = data;
		this.add(evt);
	}
	
	void queuePurchaseUpdated(int responseCode, String debugMessage, String purchaseData[])
	{
		MyAsyncActionEvent evt = new MyAsyncActionEvent();
		evt.type = MyAsyncActionEvent.ActionType.k_nPurchaseUpdated;
		evt.detail = MyAsyncActionEvent.ActionDetail.k_nCompleted;
		evt.message = debugMessage;
		evt.purchaseData = purchaseData;
		evt.responseCode = responseCode;
		this.add(evt);
	}
	
	/**
	 * Linear scan that returns the first event with the given type, in queue order, or null when
	 * there is none.
	 */
	private MyAsyncActionEvent findEventByAction(MyAsyncActionEvent.ActionType action)
	{
		for (MyAsyncActionEvent evt : this)
		{
			if (evt.type == action)	
				return evt;
		}
		return null;
	}
	
	/**
	 * Precondition: the queue is not empty, since remove(0) on an empty ArrayList throws
	 * IndexOutOfBoundsException. Returns false only for a video event whose player lookup yields
	 * 0. Every other event, including one whose detail no inner switch handles, is removed and
	 * returns true.
	 */
	boolean dispatchNextEvent(MobileTogetherWorkingActivity activity)
	{
		MyAsyncActionEvent pMsg = this.remove(0);
		
		// The reset comes after the removal, so it fires when the event just taken was the last
		// one.
		if (this.isEmpty())
			delayMillis = 1000;

		switch(pMsg.type)
		{
			case k_nAction:
			{
				// The event does not hold a control instance; it is read from the core API at
				// dispatch. Every action detail runs this lookup, even submit or refresh, which
				// ignore it. The affected view is then fetched from controlsByInstance.
				long controlInstance = activity.GetApi().loadInstanceDataInfo(1L);	
				switch (pMsg.detail)
				{
					case k_nDesignControl_OnClick:
						activity.onControlClick(controlInstance, pMsg.branchClick);
						break;
					case k_nDesignControlSwitch_OnClick:
						activity.onSwitchClicked(controlInstance, activity.controlsByInstance.get(controlInstance));
						break;
					case k_nDesignControlCheckBox_OnClick:
						activity.onCheckBoxClicked(controlInstance, activity.controlsByInstance.get(controlInstance));
						break;
					case k_nDesignControlRadioButton_OnClick:
						activity.onRadioButtonClicked(controlInstance, activity.controlsByInstance.get(controlInstance));
						break;
					case k_nDesignControlDate_OnClick:
						activity.showDialogFor(activity.controlsByInstance.get(controlInstance));
						break;
					case k_nDesignControlTime_OnClick:
						activity.onTimeClicked(activity.controlsByInstance.get(controlInstance));
						break;
					case k_nDesignControlSeekBar_UpdateProgress:
						activity.applyRepeatIndex(controlInstance, activity.controlsByInstance.get(controlInstance), pMsg.progress);
						break;
					case k_nBackButton_Pressed:
						activity.handleBackPressed(pMsg.cloneInstance);
						break;
					case k_nSubmitButton_Pressed:
						activity.executeSubmitButtonPressed();
						break;
					case k_nRefreshButton_Pressed:
						activity.onOptionsItemSelectedRefresh();
						break;
				}
				break;
			}	
			case k_nAudio:
			{
				switch (pMsg.detail)
				{
					case k_nStarted:
						activity.processActionResult(activity.GetApi().onAudioStarted(pMsg.audioCode));
						break;
					case k_nCompleted:
						activity.processActionResult(activity.GetApi().onAudioCompleted(pMsg.audioCode));
						break;
					case k_nError:
						activity.processActionResult(activity.GetApi().onAudioError(pMsg.audioCode, pMsg.message));
						break;
				}
				break;
			}
			case k_nTextToSpeech:
			{
				switch (pMsg.detail)
				{
					case k_nStarted:
						activity.processActionResult(activity.GetApi().onTextToSpeechStarted());
						break;
					case k_nCompleted:
						activity.processActionResult(activity.GetApi().onTextToSpeechCompleted());
						break;
					case k_nError:
						activity.processActionResult(activity.GetApi().onTextToSpeechError(pMsg.message));
						break;
				}
				break;
			}
			case k_nAudioRecording:
			{
				switch (pMsg.detail)
				{
					case k_nCompleted:
						activity.processActionResult(activity.GetApi().audioRecordingFinished());
						break;
					case k_nError:
						activity.processActionResult(activity.GetApi().onAudioRecordingError(pMsg.message));
						break;
				}
				break;
			}
			case k_nVideo:
			{
				// The stored video id becomes a player handle here. saveInstanceDataInfo runs
				// before the zero test, so it happens even when the lookup finds no player.
				long videoPlayer = activity.GetApi().loadInstanceDataInfo(pMsg.videoId);
				activity.GetApi().saveInstanceDataInfo(0, pMsg.videoId);
				// With no player the event is dropped: it has already been removed, no callback
				// runs, and the caller gets false.
				if (videoPlayer == 0)
					return false;

				switch (pMsg.detail)
				{
					case k_nStarted:
						activity.processActionResult(activity.GetApi().onVideoStarted(videoPlayer));
						break;
					case k_nCompleted:
						activity.processActionResult(activity.GetApi().onVideoCompleted(videoPlayer));
						break;
					case k_nError:
						activity.processActionResult(activity.GetApi().onVideoError(videoPlayer, pMsg.message));
						break;
				}
				break;
			}
			case k_nNFCPushCompleted:
				switch (pMsg.detail)
				{
					case k_nCompleted:
						activity.processActionResult(activity.GetApi().nfcPushMessageCompleted());
						break;
				}
				break;
			case k_nNFCMessageReceived:
				switch (pMsg.detail)
				{
					case k_nCompleted:
						// The NFC message processes itself against the API, and its result goes
						// through the same processActionResult path as the callbacks.
						activity.processActionResult(pMsg.nfcMessage.process(activity.GetApi()));
						break;
				}
				break;
			case k_nPushNotification:
				switch (pMsg.detail)
				{
					case k_nCompleted:
						// Data, when present, is applied to the API before
						// pushNotificationReceived, so the callback can see it.
						if (pMsg.pushData != null)
							activity.GetApi().applyStringMap(pMsg.pushData);
						activity.processActionResult(activity.GetApi().pushNotificationReceived());
						break;
				}
				break;
			case k_nPurchaseUpdated:
				switch (pMsg.detail)
				{
					case k_nCompleted:
						activity.processActionResult(activity.GetApi().onPurchaseUpdated(pMsg.responseCode, pMsg.message, pMsg.purchaseData));
						break;
				}
				break;
			// This case and the reload case ignore detail, matching the queue methods that never
			// set it.
			case k_nPhoneSettingsChanged:
				activity.processActionResult(activity.GetApi().onPhoneSettingsChanged());
				break;
			case k_nReloadPageOnReshow:
				activity.processActionResult(activity.GetApi().reloadPageOnReshow());
				break;
			case k_nCommand:
				activity.sendCoreCommand(pMsg.command, pMsg.message, pMsg.commandArgs);
				break;
		}

		return true;
	}
}
