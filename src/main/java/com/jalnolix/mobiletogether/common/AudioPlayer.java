package com.jalnolix.mobiletogether.common;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalnolix.mobiletogether.R;

import java.io.IOException;

/**
 * One audio channel of the working activity, kept in activePlayers under its player id. The
 * source comes from the engine (loadSource) or from a saved state (reloadAndResume). Start,
 * completion and errors are reported to the engine with the player id as token.
 */
class AudioPlayer extends MediaPlayer {
	/**
	 * -1 means "no position". The checks below test for greater than 0, so a position of 0 behaves
	 * the same as none: no seek and no play-to stop.
	 */
	static final int NO_POSITION = -1;

	final int playerId;
	/** Source handle given with the load instruction; saved and restored with the channel. */
	final int predefined;
	/** The source as the engine gave it, or as it was saved. */
	String sourceUrl = null;
	/** The location that is played: the engine's cached copy if there is one, else sourceUrl. */
	String path = null;
	/** Position to start from once prepared, NO_POSITION for the beginning. */
	int seekPosition = NO_POSITION;
	/** Stop position for the next prepare; playTo takes it over. */
	int pendingStopTime = NO_POSITION;
	/**
	 * playFrom is where playback restarts after stop(). playTo is the stop position in
	 * milliseconds, and 0 or less plays to the end.
	 */
	int playFrom = NO_POSITION;
	int playTo = NO_POSITION;

	boolean prepared = false;
	boolean stopped = false;
	/** Set while a prepare runs that ends in start(). */
	boolean startPending = false;
	/**
	 * Main-looper handler, so the play-to check always runs on the main thread.
	 */
	private final Handler playbackHandler = new Handler(Looper.getMainLooper());
	private Runnable stopTicker = null;

	AudioPlayer(int playerId, int predefined) {
		super();
		this.playerId = playerId;
		this.predefined = predefined;
		setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		PlaybackListener listener = new PlaybackListener();
		setOnPreparedListener(listener);
		setOnCompletionListener(listener);
		setOnErrorListener(listener);
	}

	MobileTogetherWorkingActivity getActivity() {
		return MobileTogetherWorkingActivity.getInstance();
	}

	/**
	 * Takes the source and the play range of the last audio instruction from the engine and
	 * prepares it. With autoStart, playback begins as soon as it is prepared.
	 */
	void loadSource(boolean autoStart) {
		MobileTogetherCoreAPI api = getActivity().GetApi();
		sourceUrl = api.getLastAudioUrl();
		String cacheUrl = api.getLastAudioCacheUrl();
		path = (cacheUrl != null && !cacheUrl.isEmpty()) ? cacheUrl : sourceUrl;
		playFrom = api.getLastAudioPlayFrom();
		seekPosition = playFrom;
		pendingStopTime = api.getLastAudioPlayTo();
		prepareSource(autoStart);
	}

	/** Prepares the saved source again at seekPosition, and resumes it if it was playing. */
	void reloadAndResume(boolean resume) {
		// A reload plays sourceUrl, not the cached copy. playFrom takes the saved position so that
		// a later stop and start resumes there.
		path = sourceUrl;
		playFrom = seekPosition;
		prepareSource(resume);
	}

	private void prepareSource(boolean autoStart) {
		cancelStopTicker();
		// reset() returns the player to idle, which setDataSource requires. The flags are cleared
		// because the previous source's state no longer applies.
		reset();
		prepared = false;
		stopped = false;
		playTo = pendingStopTime;
		if (path == null || path.isEmpty()) {
			reportError(getActivity().getString(R.string.mobcore_ErrorAudioPlayerNotStarted));
			return;
		}
		try {
			// A plain file path has no scheme, which setDataSource reads as a file.
			setDataSource(getActivity(), Uri.parse(path));
			// Set before prepareAsync so that onPrepared sees it.
			startPending = autoStart;
			prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
			startPending = false;
			reportError(e.getLocalizedMessage() != null ? path + "\n" + e.getLocalizedMessage() : path);
		}
	}

	@Override
	public void start() throws IllegalStateException {
		// After stop the source must be prepared again; it then plays from its start position.
		if (stopped || !prepared) {
			if (stopped) {
				seekPosition = playFrom;
				prepareSource(true);
			} else {
				// A prepare is still running, so onPrepared will start playback.
				startPending = true;
			}
			return;
		}
		super.start();
		scheduleStopTicker();
		// Reports the start to the engine with the player id as token.
		getActivity().setIntValueWithApi(playerId);
	}

	@Override
	public void pause() throws IllegalStateException {
		startPending = false;
		cancelStopTicker();
		if (prepared && isPlayingSafe())
			super.pause();
	}

	@Override
	public void stop() throws IllegalStateException {
		startPending = false;
		cancelStopTicker();
		if (prepared) {
			super.stop();
			prepared = false;
			stopped = true;
		}
	}

	@Override
	public void release() {
		startPending = false;
		cancelStopTicker();
		prepared = false;
		super.release();
	}

	void seekToPosition(int position) {
		if (prepared) {
			seekTo(position);
			scheduleStopTicker();
		} else {
			seekPosition = position;
		}
	}

	@Override
	public int getCurrentPosition() {
		// Before prepare this is the pending seek position, which may be NO_POSITION.
		if (!prepared)
			return seekPosition;
		return super.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// The duration is unknown until prepared.
		if (!prepared)
			return 0;
		return super.getDuration();
	}

	/** Playing and prepared (a player that is not prepared reads as "not playing"). */
	boolean isPlayingSafe() {
		return prepared && isPlaying();
	}

	/** Also true while a source is being prepared that starts when ready. */
	boolean isPlayingNow() {
		return startPending || isPlayingSafe();
	}

	/** A play-to position ends playback there: the player pauses and completion is reported. */
	private void scheduleStopTicker() {
		cancelStopTicker();
		// Nothing to watch without a play-to position or while not playing.
		if (playTo <= 0 || !isPlayingSafe())
			return;
		stopTicker = new Runnable() {
			@Override
			public void run() {
				stopTicker = null;
				if (!isPlayingSafe())
					return;
				// Example: playTo 30000 at position 29200 waits another 800 ms and then checks
				// again, because the position may lag behind the clock.
				int remaining = playTo - getCurrentPosition();
				if (remaining > 0) {
					stopTicker = this;
					playbackHandler.postDelayed(this, remaining);
				} else {
					// Calls MediaPlayer.pause directly, past this class's override, and reports
					// the end as a natural completion would.
					AudioPlayer.super.pause();
					getActivity().setIntValue(playerId);
				}
			}
		};
		// A position already at or past playTo fires at once.
		playbackHandler.postDelayed(stopTicker, Math.max(0, playTo - getCurrentPosition()));
	}

	private void cancelStopTicker() {
		if (stopTicker != null) {
			playbackHandler.removeCallbacks(stopTicker);
			stopTicker = null;
		}
	}

	private void reportError(String message) {
		MobileTogetherActivityBase.LogE("AudioPlayer", "player " + playerId + ": " + message);
		getActivity().openPage(playerId, message);
	}

	class PlaybackListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			prepared = true;
			// seekPosition is consumed here, so it is only used once per prepare.
			int seekTo = seekPosition;
			seekPosition = NO_POSITION;
			// Only positive positions seek; 0 and NO_POSITION play from the beginning.
			if (seekTo > 0)
				seekTo(seekTo);
			if (startPending) {
				startPending = false;
				start();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			cancelStopTicker();
			getActivity().setIntValue(playerId);
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			cancelStopTicker();
			prepared = false;
			startPending = false;
			String message = path != null ? path : "";
			// extra carries the specific cause. Unknown causes are reported as the raw (what,
			// extra) pair.
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				message += getActivity().getString(R.string.media_error_unsupported);
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				message += getActivity().getString(R.string.media_error_malformed);
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				message += getActivity().getString(R.string.media_error_io);
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				message += getActivity().getString(R.string.media_error_timed_out);
				break;
			default:
				message += " (" + what + ", " + extra + ")";
				break;
			}
			reportError(message);
			// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
			// after it.
			return true;
		}
	}
}
