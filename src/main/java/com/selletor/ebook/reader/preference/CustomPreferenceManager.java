/*
 * Caches the text-to-speech speech rate in memory, reading it from SharedPreferences at
 * construction and writing it back only on commit. Values are addressed by string resource id, and
 * only setting_key_tts_speech_rate is recognised. Each key is stored in a preference file of the
 * same name.
 */
package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.selletor.ebook.reader.R;

class CustomPreferenceManager {

    private final Context mContext;

    private int mTtsSpeechRate;
    

    CustomPreferenceManager (Context context) {
        mContext = context;
        
        mTtsSpeechRate = getIntFromSharedPreferences(context.getString(R.string.setting_key_tts_speech_rate), 
                                                            context.getResources().getInteger(R.integer.tts_speech_rate_default));
    }
    
    /**
     * Returns the cached rate, boxed as an Integer, for the known key and null for any other id.
     */
    Object getPreferenceValue(int key) {
        Object value = null;
        switch (key) {
        case R.string.setting_key_tts_speech_rate:
            value = mTtsSpeechRate;
            break;
        default:
            break;
        }
        return value;
    }
    
    /**
     * Parses value.toString() as an int; for example, "150" sets the rate to 150. Returns the key
     * on success and -1 for unknown keys. A non-numeric value throws NumberFormatException.
     */
    int setPreferenceValue(int key, Object value) {
        int result_key = -1;
        switch (key) {
        case R.string.setting_key_tts_speech_rate:
            mTtsSpeechRate = Integer.parseInt(value.toString());
            result_key = R.string.setting_key_tts_speech_rate;
            break;
        default:
            break;
        }
        
        return result_key;
    }
    
    /**
     * Changes made through setPreferenceValue are kept only in memory until this is called.
     */
    void commit() {
        commitIntToSharedPreference(mContext.getString(R.string.setting_key_tts_speech_rate), mTtsSpeechRate);
    }

    private int getIntFromSharedPreferences (String key, int defValue) {
        // The key doubles as the preference file name, so each setting lives in its own file.
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }
    
    private void commitIntToSharedPreference (String key, int value) {
        SharedPreferences pref = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }
}
