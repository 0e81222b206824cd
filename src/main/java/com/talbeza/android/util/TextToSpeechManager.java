package com.talbeza.android.util;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * 音声合成(TextToSpeech)の管理
 * One engine for the whole application. The result of init is broadcast as ACTION_INIT_COMPLETED
 * with INIT_STATUS (TextToSpeech.SUCCESS or ERROR); the end of each utterance that carries an id
 * is broadcast as ACTION_SPEAK_COMPLETED with NAME_UTTERANCE_ID. A device with no engine gives
 * ERROR, and the manager then stays unavailable.
 */
public class TextToSpeechManager {
	private static final String PREFIX = "com.selletor.ebook.readerTextToSpeechManager.";
	public static final String ACTION_INIT_COMPLETED = PREFIX + "ACTION_INIT_COMPLETED";
	public static final String INIT_STATUS = PREFIX + "INIT_STATUS";
	public static final String ACTION_SPEAK_COMPLETED = PREFIX + "ACTION_SPEAK_COMPLETED";
	public static final String NAME_UTTERANCE_ID = PREFIX + "NAME_UTTERANCE_ID";

	private static final TextToSpeechManager sInstance = new TextToSpeechManager();

	private Context mContext;
	private TextToSpeech mTextToSpeech;
	private boolean mInitialized = false;
	private boolean mLanguageAccepted = false;

	private TextToSpeechManager() {
	}

	public static TextToSpeechManager getInstance() {
		return sInstance;
	}

	/**
	 * Starts the engine; the result arrives as the ACTION_INIT_COMPLETED broadcast.
	 */
	public synchronized void init(Context context) {
		if (mTextToSpeech != null) {
			return;
		}
		mContext = context.getApplicationContext();
		mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				synchronized (TextToSpeechManager.this) {
					mInitialized = (status == TextToSpeech.SUCCESS);
					if (mInitialized) {
						mTextToSpeech.setOnUtteranceProgressListener(new SpeakCompletedNotifier());
					}
				}
				Intent intent = new Intent(ACTION_INIT_COMPLETED);
				intent.putExtra(INIT_STATUS, status);
				mContext.sendBroadcast(intent);
			}
		});
	}

	public synchronized void shutdown() {
		if (mTextToSpeech != null) {
			mTextToSpeech.shutdown();
			mTextToSpeech = null;
		}
		mInitialized = false;
		mLanguageAccepted = false;
	}

	/** true once the engine has started successfully. */
	public synchronized boolean isInitialized() {
		return mInitialized;
	}

	/** true when the engine has started and accepted the language last set. */
	public synchronized boolean isAvailable() {
		return mInitialized && mLanguageAccepted;
	}

	public synchronized boolean setLanguage(Locale locale) {
		if (!mInitialized || locale == null) {
			return false;
		}
		int result = mTextToSpeech.setLanguage(locale);
		mLanguageAccepted = (result >= TextToSpeech.LANG_AVAILABLE);
		return mLanguageAccepted;
	}

	public synchronized Locale getLanguage() {
		if (!mInitialized) {
			return null;
		}
		return mTextToSpeech.getLanguage();
	}

	public synchronized boolean isLanguageAvailable(Locale locale) {
		return mInitialized && mTextToSpeech.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
	}

	/**
	 * @param rate speech rate in percent of the normal rate (100 is normal)
	 */
	public synchronized void setSpeechRate(int rate) {
		if (mInitialized) {
			mTextToSpeech.setSpeechRate(rate / 100.0f);
		}
	}

	/**
	 * @param queueMode TextToSpeech.QUEUE_FLUSH or QUEUE_ADD
	 * @param params may hold "utteranceId"; only such utterances are reported when done
	 */
	@SuppressWarnings("deprecation")
	public synchronized int speak(String text, int queueMode, HashMap<String, String> params) {
		if (!mInitialized) {
			return TextToSpeech.ERROR;
		}
		return mTextToSpeech.speak(text, queueMode, params);
	}

	public synchronized int stop() {
		if (!mInitialized) {
			return TextToSpeech.ERROR;
		}
		return mTextToSpeech.stop();
	}

	private class SpeakCompletedNotifier extends UtteranceProgressListener {
		@Override
		public void onStart(String utteranceId) {
		}

		@Override
		public void onDone(String utteranceId) {
			if (utteranceId == null) {
				return;
			}
			Intent intent = new Intent(ACTION_SPEAK_COMPLETED);
			intent.putExtra(NAME_UTTERANCE_ID, utteranceId);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onError(String utteranceId) {
		}
	}
}
