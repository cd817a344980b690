/*
 * Configures this recorder to capture microphone audio using settings read from the working
 * activity's API, then starts recording. startRecording reads the target file first and gives up
 * early when it is missing. It then applies format, limits, file, encoder, sampling rate and
 * bitrate in the order MediaRecorder requires, installs error and info listeners, and calls
 * prepare and start. Every failure path calls resetRecordingState and passes a message to the
 * activity's f. stop tolerates being called when nothing is recording.
 */
package com.jalnolix.mobiletogether.common;

import android.media.MediaRecorder;

import com.jalnolix.mobiletogether.R;

import java.io.IOException;

class AudioRecorder extends MediaRecorder {
	/**
	 * Integer codes returned by getLastAudioRecordingFormat; the switch in startRecording maps
	 * each to the matching MediaRecorder.OutputFormat, and any other code leaves the format unset.
	 */
	static final int OUTPUT_FORMAT_DEFAULT = 0;
	static final int OUTPUT_FORMAT_THREE_GPP = 1;
	static final int OUTPUT_FORMAT_MPEG_4 = 2;
	static final int OUTPUT_FORMAT_AMR_NB = 3;
	static final int OUTPUT_FORMAT_AMR_WB = 4;
	static final int OUTPUT_FORMAT_AAC_ADTS = 5;

	/**
	 * Integer codes returned by getLastAudioRecordingCodec, mapped the same way to
	 * MediaRecorder.AudioEncoder; an unknown code sets no encoder.
	 */
	static final int AUDIO_ENCODER_DEFAULT = 0;
	static final int AUDIO_ENCODER_AMR_NB = 1;
	static final int AUDIO_ENCODER_AMR_WB = 2;
	static final int AUDIO_ENCODER_AAC = 3;
	static final int AUDIO_ENCODER_HE_AAC = 4;
	static final int AUDIO_ENCODER_AAC_ELD = 5;
	
	/**
	 * Shared cleanup run on every failure, on errors and when a size or duration limit is reached;
	 * it only delegates to the working activity's releaseVideoPlayer.
	 */
	static void resetRecordingState() {
		MobileTogetherWorkingActivity.releaseVideoPlayer();
	}
	
	MobileTogetherWorkingActivity getWorkingActivity() {
		return MobileTogetherWorkingActivity.getInstance();
	}

	void startRecording() {
		String szfile = null;
		try {
			szfile = getWorkingActivity().GetApi().getLastAudioRecordingUrl();
			// A null or empty path stops here before the recorder is touched, and the message's
			// {file} placeholder is filled with an empty string.
			if (szfile == null || szfile.isEmpty()) {
				AudioRecorder.resetRecordingState();
				String message = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", "");
				getWorkingActivity().f(message);
				return;
			}
			// MediaRecorder requires the audio source before the output format, and the format
			// before the output file and encoder, so this order must be kept.
			this.setAudioSource(AudioSource.MIC);
			switch (getWorkingActivity().GetApi().getLastAudioRecordingFormat()) {
			case OUTPUT_FORMAT_DEFAULT:
				this.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				break;
			case OUTPUT_FORMAT_THREE_GPP:
				this.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				break;
			case OUTPUT_FORMAT_MPEG_4:
				this.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				break;
			case OUTPUT_FORMAT_AMR_NB:
				this.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				break;
			case OUTPUT_FORMAT_AMR_WB:
				this.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
				break;
			case OUTPUT_FORMAT_AAC_ADTS:
				this.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				break;
			default:
				break;
			}
			long lmaxfilesize = getWorkingActivity().GetApi().getLastAudioRecordingMaxFileSize();
			// A negative value means no limit and is never passed on; zero is passed through.
			if (lmaxfilesize >= 0){
				this.setMaxFileSize(lmaxfilesize);
			}
			long lmaxduration = getWorkingActivity().GetApi().getLastAudioRecordingMaxDuration();
			if (lmaxduration >= 0){
				this.setMaxDuration((int)lmaxduration);
			}
			this.setOutputFile(szfile);
			switch(getWorkingActivity().GetApi().getLastAudioRecordingCodec()) {
			case AUDIO_ENCODER_DEFAULT:
				this.setAudioEncoder(AudioEncoder.DEFAULT);
				break;
			case AUDIO_ENCODER_AMR_NB:
				this.setAudioEncoder(AudioEncoder.AMR_NB);
				break;
			case AUDIO_ENCODER_AMR_WB:
				this.setAudioEncoder(AudioEncoder.AMR_WB);
				break;
			case AUDIO_ENCODER_AAC:
				this.setAudioEncoder(AudioEncoder.AAC);
				break;
			case AUDIO_ENCODER_HE_AAC:
				this.setAudioEncoder(AudioEncoder.HE_AAC);
				break;
			case AUDIO_ENCODER_AAC_ELD:
				this.setAudioEncoder(AudioEncoder.AAC_ELD);
				break;
			default:
				break;
			}
			long lsamplingrate = getWorkingActivity().GetApi().getLastAudioRecordingSamplingRate();
			if (lsamplingrate >= 0){
				this.setAudioSamplingRate((int)lsamplingrate);
			}
			long lbitrate = getWorkingActivity().GetApi().getLastAudioRecordingEncodingBitRate();
			// Unlike the other settings, zero is skipped here as well, so only a positive bitrate
			// is applied.
			if (lbitrate > 0){
				this.setAudioEncodingBitRate((int)lbitrate);
			}

			this.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					AudioRecorder.resetRecordingState();
					// Only MEDIA_ERROR_SERVER_DIED gets its own text; every other error code
					// produces the generic message.
					String message = what == AudioRecorder.MEDIA_ERROR_SERVER_DIED ? "Media server died" : "Unspecified media recorder error";
					getWorkingActivity().f(message);		
				}
			});
			
			this.setOnInfoListener(new MediaRecorder.OnInfoListener() {
		        @Override
		        public void onInfo(MediaRecorder mr, int what, int extra) {
		            // MediaRecorder stops by itself when either limit is hit, so this handler only
		            // cleans up and returns the app to its first page.
		            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
		              || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
		            {
		            	AudioRecorder.resetRecordingState();
		            	getWorkingActivity().navigateToFirstPage();
		            }
		        }
		    });
			
			// prepare must follow every setter above, and start must follow prepare.
			this.prepare();
			this.start();

		} catch (IllegalStateException e) {
			AudioRecorder.resetRecordingState();
			String message = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", szfile);
			if(e.getLocalizedMessage() != null){
				message += "\n" + e.getLocalizedMessage(); 
			}
			getWorkingActivity().f(message);
		} catch (IOException e) {
			AudioRecorder.resetRecordingState();
			String message = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", szfile);
			getWorkingActivity().f(message);
		}
		catch (IllegalArgumentException e) {
			AudioRecorder.resetRecordingState();
			String message = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", szfile);
			if(e.getLocalizedMessage() != null){
				message += "\n" + e.getLocalizedMessage(); 
			}
			getWorkingActivity().f(message);
		}
		catch (Exception e) {
			AudioRecorder.resetRecordingState();
			String message = MobileTogetherActivityBase.getResourceString(R.string.error_onstartingaudiorecording).replace("{file}", szfile);
			if(e.getLocalizedMessage() != null){
				message += "\n" + e.getLocalizedMessage(); 
			}
				getWorkingActivity().f(message);
		}
	}

	/**
	 * MediaRecorder.stop throws IllegalStateException when the recorder was never started. That
	 * happens, for example, when startRecording failed early, so the exception is swallowed and
	 * stop can always be called.
	 */
	@Override
	public void stop() 	{
		try {
			super.stop();	
		} catch (IllegalStateException e) {
			// stopping a recorder that is not recording is ignored
		}
	}
}
