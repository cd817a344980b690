/*
 * Video item that plays a media path through the platform VideoView and keeps its playback state
 * in the API's per-item state so a rebuilt view can resume. restoreState reads the saved path,
 * range, size and playing flag, and setRestoring then either reopens that source or, for a fresh
 * start, takes the API's last video source; startPlayback builds the URI and starts loading. The
 * nested PlaybackListener seeks to playFrom once the media is prepared, starts or pauses, and
 * schedules ticks that stop playback at playTo. Until preparation sets sizeKnown, measurement uses
 * the size hints and focus is refused, while dispatchDraw shows a loading label as long as loading
 * is set.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

class MyVideoView extends VideoView {
	/**
	 * Marks playFrom and playTo as unset; set positions are milliseconds, as passed to seekTo.
	 */
	static final int NO_POSITION = -1;
	long itemHandle;

	MyVideoView(Context context, long itemHandle) {
		super(context);
		this.itemHandle = itemHandle;
		labelPaint.setColor(MobileTogetherActivityBase.s_m_LabelTextColor);
		labelPaint.setTextSize(getActivity().getSpToPx(getActivity().getTextSizeMedium()));
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setAntiAlias(true);

		PlaybackListener playbackListener = new PlaybackListener();
		setOnPreparedListener(playbackListener);
		setOnCompletionListener(playbackListener);
		setOnErrorListener(playbackListener);

		// Runs before hasMedia is checked, so a saved false leaves the view without a media
		// controller.
		restoreState();
		if(hasMedia) {
			MediaController mediaController = new MediaController(context);
			setMediaController(mediaController);
		}
	}

	MobileTogetherWorkingActivity getActivity()
	{
		return (MobileTogetherWorkingActivity)getContext();
	}

	void restoreState() {
		videoPath = getActivity().GetApi().getItemState(itemHandle, "Video_sPath");		
		// Without a saved path nothing is restored and playback is not started here.
		if (videoPath != null && videoPath.length() > 0) {
			String videoFrom = getActivity().GetApi().getItemState(itemHandle, "Video_nPlayFrom");
			String videoTo = getActivity().GetApi().getItemState(itemHandle, "Video_nPlayTo");
			String isPlaying  = getActivity().GetApi().getItemState(itemHandle, "Video_isPlaying");
			String hasMedia  = getActivity().GetApi().getItemState(itemHandle, "Video_hasMedia");
			String _w = getActivity().GetApi().getItemState(itemHandle, "Video_width");
			String _h = getActivity().GetApi().getItemState(itemHandle, "Video_height");
			boolean wasPlaying = Boolean.valueOf(isPlaying);
			this.hasMedia = Boolean.valueOf(hasMedia);
			this.playFrom = Integer.valueOf(videoFrom);
			this.playTo = Integer.valueOf(videoTo);
			this.widthHint = Integer.valueOf(_w);
			this.heightHint = Integer.valueOf(_h);
			// Also reopens the video through setRestoring(true); it plays only if it was playing
			// when saved.
			setWasPlaying(wasPlaying);
		}
	}

	int videoWidth = 0, videoHeight = 0;
	boolean sizeKnown = false;
	boolean loading = false;
	Paint labelPaint = new Paint();
	boolean hasMedia = true;
	Handler playbackHandler = null;
	String videoPath = null;
	int playFrom = NO_POSITION, playTo = NO_POSITION;
	boolean restoring = false, wasPlaying = false;
	
	void saveState() {
		playFrom = getCurrentPosition();
		restoring = true;
		// A video still loading counts as playing, so it resumes after a restore.
		wasPlaying = isMediaPlaying() || loading;
		getActivity().GetApi().setItemState(itemHandle, "Video_sPath", videoPath);
		getActivity().GetApi().setItemState(itemHandle, "Video_nPlayFrom", String.valueOf(playFrom));
		getActivity().GetApi().setItemState(itemHandle, "Video_nPlayTo", String.valueOf(playTo));
		
		getActivity().GetApi().setItemState(itemHandle, "Video_isPlaying", String.valueOf(wasPlaying));
		getActivity().GetApi().setItemState(itemHandle, "Video_hasMedia", String.valueOf(hasMedia));
		// The current size is saved as the hints onMeasure uses before the next preparation.
		getActivity().GetApi().setItemState(itemHandle, "Video_width", String.valueOf(getWidth()));
		getActivity().GetApi().setItemState(itemHandle, "Video_height", String.valueOf(getHeight()));
	}

	boolean isMediaPlaying() {
		try {
			return this.isPlaying();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (loading) {
			//Draw loading text
			canvas.drawText(getActivity().getString(R.string.mobcore_LoadingVideo), canvas.getWidth() / 2, canvas.getHeight() / 2, labelPaint);
		}
	}

	void startPlayback() {
		// Local files under the device directory base are made readable by every user before being
		// opened.
		if (videoPath != null && videoPath.startsWith(MobileTogetherActivityBase.GetDeviceDirectoryBase())) {
			File f = new File(videoPath);
			if (f.exists()) {
				f.setReadable(true, false);
			}
		}
		Uri uri = null;
		HashMap<String, String> headers = null;
		if (videoPath == null)
			videoPath = "";
		uri = Uri.parse(videoPath);

		if (uri.getUserInfo() != null) {
			String basicAuth = "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes(), Base64.NO_WRAP);

			headers = new HashMap<String, String>();
			headers.put("Authorization", basicAuth);
		}
		// The loading label is shown for a fresh start or for restoring a playing video, not for a
		// paused restore.
		if (!restoring || wasPlaying) 
			loading = true;
		setVideoURI(uri, headers);
		start();
	}

	void releasePlayer() { clearPlayback(); }

	void clearPlayback() {
		// Also drops the tick handler and the range, so a scheduled tick stops rescheduling
		// because playTo is no longer positive.
		super.stopPlayback();
		playbackHandler = null;
		playFrom = playTo = NO_POSITION;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Keeps the surface size tied to the layout until the video size is known.
		if (changed || !sizeKnown)
			getHolder().setSizeFromLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before preparation the hints, or 400 by 200 when unset, are used and never go below 1: a
		// hint of 0 measures as 1.
		if (!sizeKnown) {
			setMeasuredDimension(
					Math.max(1, widthHint == -1 ? 400 : widthHint),
					Math.max(1, heightHint == -1 ? 200 : heightHint));
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Focus is refused until the video has been prepared.
		if (!sizeKnown)
			return false;
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	int widthHint = -1, heightHint = -1;

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {

		super.setLayoutParams(params);
		// Only AbsoluteLayout params with concrete sizes update the hints; wrap or match values
		// keep the previous ones.
		if (params == null || !(params instanceof AbsoluteLayout.LayoutParams))
			return;
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) params;
		if (p.width == AbsoluteLayout.LayoutParams.WRAP_CONTENT
				|| p.height == AbsoluteLayout.LayoutParams.WRAP_CONTENT
				|| p.width == AbsoluteLayout.LayoutParams.MATCH_PARENT
				|| p.height == AbsoluteLayout.LayoutParams.MATCH_PARENT)
			return; // not yet
		widthHint = p.width;
		heightHint = p.height;
	}

	/**
	 * Reset to -1 whenever the item handle changes.
	 */
	int pendingToken = -1;

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		// hasMedia follows whether a controller is attached and is saved with the item state.
		hasMedia=controller != null;
	}

	String getResourceText(int id) {
		return MobileTogetherActivityBase.getResourceString(id);
	}

	void setWasPlaying(boolean p) {
		wasPlaying = p;
		setRestoring(true);
	}

	void setItemHandle(long newItemHandle) {
		this.itemHandle = newItemHandle;
		pendingToken = -1;
	}

	void setRestoring(boolean restoring) {
		this.restoring = restoring;
		// A fresh start takes the source from the API's last video URL, falling back to the cached
		// URL, and the range from the API; a restore only stops the current player.
		if(!this.restoring) {
			clearPlayback();
			videoPath = getActivity().GetApi().getLastVideoUrl();
			if (videoPath == null)
				videoPath = getActivity().GetApi().getLastVideoCacheUrl();
			playFrom = getActivity().GetApi().getLastVideoPlayFrom();
			playTo = getActivity().GetApi().getLastVideoPlayTo();
		} else
			stopPlayback();
		if (!this.restoring || wasPlaying) {
			startPlayback();
		}
	}

	void seekToPosition(int position) {
		// A manual seek cancels the play range, so any scheduled stop tick ends without stopping
		// playback.
		seekTo(position);
		playbackHandler = null;
		playFrom = playTo = NO_POSITION;
	}

	class PlaybackListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		// tick needed to stop on time
		Runnable createProgressTicker(final long delay) {
			// A positive delay returns a tick that recomputes the remaining time and reposts
			// itself: playTo 10000 at position 9990 posts a 10 ms tick. A non-positive delay stops
			// playback at once if it is still playing within a range, reports completion and
			// returns null.
			if (delay > 0)
				return new Runnable() {
					@Override
					public void run() {
						if (isMediaPlaying() && playTo > 0) {
							long delay = playTo - getCurrentPosition();
							Runnable tick = createProgressTicker(delay);
							if (tick != null)
								playbackHandler.postDelayed(tick, delay);
						}
					}
				};
			if (isMediaPlaying() && playTo > 0) {
				clearPlayback();
				getActivity().onVideoCompleted(itemHandle);
			}
			return null;
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			getActivity().onVideoCompleted(itemHandle);
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			// Resets the failed player and clears the loading label before building the message.
			mediaPlayer.reset();
			loading = false;
			invalidate(); // done with loading on error - remove loading label
			String msg = getResourceText(R.string.error_onstartingvideo).replace("{file}", videoPath);
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				msg += getResourceText(R.string.media_error_unsupported);
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				msg += getResourceText(R.string.media_error_malformed);
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				msg += getResourceText(R.string.media_error_io);
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				msg += getResourceText(R.string.media_error_timed_out);
				break;
			default:
				// For other codes, a scratch MediaPlayer is pointed at the same path so that any
				// exception text is appended to the message.
				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(videoPath);
				} catch (IllegalArgumentException e) {
					if (e.getLocalizedMessage() != null)
						msg += "\n" + e.getLocalizedMessage();
				} catch (SecurityException e) {
					if (e.getLocalizedMessage() != null) 
						msg += "\n" + e.getLocalizedMessage();
				} catch (IllegalStateException e) {
					if (e.getLocalizedMessage() != null) 
						msg += "\n" + e.getLocalizedMessage();
				} catch (IOException e) {
					if (e.getLocalizedMessage() != null) 
						msg += "\n" + e.getLocalizedMessage();
				}
			}
			setVideoURI(null);
			stopPlayback();
			getActivity().onVideoError(itemHandle, msg);
			// Returning true marks the error as handled, so the completion listener is not called
			// for it.
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			sizeKnown = true;
			loading = false;
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();
			int seekTo = playFrom;
			// playFrom is used once, so later preparations do not seek again.
			playFrom = NO_POSITION;
			if(seekTo >= 0) seekTo(seekTo);
			boolean flag = true;
			// Restoring a paused video pauses it and skips the row toggle; every other case starts
			// playback.
			if (restoring)
				if(wasPlaying)
					start();
				else {
					pause();
					flag = false;
				}
			else
				start();
			CanvasLayout f = getActivity().getCanvasLayout(MyVideoView.this);
			if (f != null)
				f.requestRemeasure();
			else
				MyVideoView.this.requestLayout();
			MyVideoView.this.invalidate();

			restoring = false;
			wasPlaying = false;
			if (playTo >= 0)
			{
				// Remaining time is counted from the seek target, or from the current position
				// without one: playFrom 2000 and playTo 5000 give a 3000 ms delay.
				long delay = playTo - (seekTo < 0 ? getCurrentPosition() : seekTo);
				Runnable runner = createProgressTicker(delay);
				if (runner != null) {
					playbackHandler = new Handler();
					playbackHandler.postDelayed(runner, delay);
				}
			}
			if (flag) {
				// The toggle is posted so it runs after the layout requests above.
				MyVideoView.this.post(new Runnable() {
					@Override
					public void run() {
						getActivity().toggleRowOrItem(itemHandle);
					}
				});
			}
		}
		}
	}
