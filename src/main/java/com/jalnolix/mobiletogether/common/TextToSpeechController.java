/*
 * Wraps the platform text-to-speech engine for the working activity singleton. speak pulls the
 * text and an optional language tag from the activity's API and reads the text aloud, replacing
 * anything still queued. Progress callbacks are posted to the main thread: start refreshes the
 * action state, completion refreshes the selection state unless stopSpeaking set the stopping
 * flag, and errors become a localized message passed to onTextToSpeechError. The engine
 * initializes asynchronously, so speak does nothing until onInit has set ready; after shutdown the
 * engine reference is null.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.jalnolix.mobiletogether.R;

import java.util.Locale;

class TextToSpeechController
{
	TextToSpeechController(Context context)
	{
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Any status other than ERROR marks the engine usable; speak checks this flag
				// before doing anything.
				if (status != TextToSpeech.ERROR) {
					if (tts != null) {
						ready = true;
					}
				}
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onDone(String s) {
				// stopSpeaking sets this flag, so a completion caused by stop() does not trigger a
				// selection refresh.
				if (!stopping) {
					// Progress callbacks are not guaranteed to run on the main thread, so activity
					// work is posted to the main looper.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							getActivity().refreshSelectionState();
						}
					});
				}
			}

			@Override
			public void onError(String s) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						String message = MobileTogetherActivityBase.getResourceString(R.string.error_ontexttospeech);
						message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_unknown);
						getActivity().onTextToSpeechError(message);
					}
				});
			}

			@Override
			public void onStart(String s) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						getActivity().refreshActionState();
					}
				});
			}

			// The message is the generic prefix followed by the text for the error code; a code
			// not listed here leaves only the prefix.
			@Override
			public void onError(String s, int i) {
				String message = MobileTogetherActivityBase.getResourceString(R.string.error_ontexttospeech);
				switch (i) {
					case TextToSpeech.ERROR_SYNTHESIS: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_synthesis); break;
					case TextToSpeech.ERROR_SERVICE: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_service); break;
					case TextToSpeech.ERROR_OUTPUT: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_output); break;
					case TextToSpeech.ERROR_NETWORK: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_network); break;
					case TextToSpeech.ERROR_NETWORK_TIMEOUT: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_networktimeout); break;
					case TextToSpeech.ERROR_INVALID_REQUEST: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_invalid_request); break;
					case TextToSpeech.ERROR_NOT_INSTALLED_YET: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_notinstalledyet); break;
					case TextToSpeech.ERROR: message += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_generic); break;
				}
				final String msg = message;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						getActivity().onTextToSpeechError(msg);
					}
				});
			}
		});
	}

	MobileTogetherWorkingActivity getActivity()
	{
		return MobileTogetherWorkingActivity.getInstance();
	}

	boolean isSpeaking()
	{
		return tts != null && tts.isSpeaking();
	}

	void shutdown()
	{
		if (tts != null) {
			tts.shutdown();
		}

		tts = null;
	}

	/**
	 * Clears the stopping flag so that completion of this utterance refreshes the selection again.
	 */
	void speak()
	{
		if (ready && tts != null) {
			stopping = false;

			String text = getActivity().GetApi().getTextToSpeechText();

			String languageTag = getActivity().GetApi().getTextToSpeechLanguage();
			if (languageTag != null && languageTag.length() > 0) {
				// Only the first two parts of the tag are used. Example: "en-US" becomes
				// Locale("en", "US"), and "de" becomes Locale("de").
				String[] languageTagComps = languageTag.split("-");
				Locale languageLoc;
				if (languageTagComps.length > 1) {
					languageLoc = new Locale(languageTagComps[0], languageTagComps[1]);
				}
				else {
					languageLoc = new Locale(languageTagComps[0]);
				}

				int availabilityCode = tts.isLanguageAvailable(languageLoc);
				// An unavailable language leaves the engine's current language unchanged rather
				// than failing the request.
				if (availabilityCode == TextToSpeech.LANG_AVAILABLE || availabilityCode == TextToSpeech.LANG_COUNTRY_AVAILABLE || availabilityCode == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
					tts.setLanguage(languageLoc);
				}
			}

			// QUEUE_FLUSH drops any utterance still playing or queued, so only the latest text is
			// spoken.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "myMessageID");
		}
	}

	void stopSpeaking()
	{
		if (tts != null) {
			stopping = true;
			tts.stop();
		}
	}

	/**
	 * Parses the tag the same way as speak and reports whether the engine has the language at
	 * language, country or variant level.
	 */
	boolean isLanguageSupported(String languageTag)
	{
		String[] languageTagComps = languageTag.split("-");
		Locale languageLoc;
		if (languageTagComps.length > 1) {
			languageLoc = new Locale(languageTagComps[0], languageTagComps[1]);
		}
		else {
			languageLoc = new Locale(languageTagComps[0]);
		}

		int availabilityCode = tts.isLanguageAvailable(languageLoc);
		return availabilityCode == TextToSpeech.LANG_AVAILABLE || availabilityCode == TextToSpeech.LANG_COUNTRY_AVAILABLE || availabilityCode == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
	}

	TextToSpeech tts = null;
	/**
	 * Set only from onInit; until then speak is a no-op.
	 */
	boolean ready = false;
	/**
	 * True between stopSpeaking and the next speak call.
	 */
	boolean stopping = false;
}
