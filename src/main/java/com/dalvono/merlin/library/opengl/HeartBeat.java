/*
 * Plays a pulse tone on each beat, choosing among 101 sampled tones by the last SpO2 value given
 * to setSpO2Value. The tones load lazily: a beat before loading starts a background load and stays
 * silent, as do beats during loading. Whether sound plays follows a boolean preference, updated
 * through the preference listener once registered, and the volume follows the current stream
 * volume relative to its maximum.
 */
package com.dalvono.merlin.library.opengl;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.R;

/**
 * Heart beat sound pool
 */
public class HeartBeat extends SoundPool implements IProtocol.HeartBeatListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "SoundPool";

    protected static final float ORIGINAL_RATE = 1.0f;
    protected static final int NO_LOOP = 0;
    protected static final int PULSE_TONE_PRIORITY = 100;

    protected final int mStreamType;
    protected final AudioManager mManager;
    protected final int mMaxVolume;

    public static final String KEY_PREF_SOUND_ON = "pref_sound_on";

    protected Context mContext;
    protected boolean mIsSoundOn;

    protected int mSpO2Value = 0;

    /**
     * Maps an SpO2 value from 0 to 100 to the sound id returned by load; the table covers only
     * that range.
     */
    protected int[] mSoundPoolTable = new int[101];

    protected boolean mIsLoaded = false;
    protected boolean mIsLoading = false;

    public HeartBeat(Context context, int maxStreams, int streamType, int srcQuality) {
        super(maxStreams, streamType, srcQuality);

        mContext = context.getApplicationContext();
        mStreamType = streamType;

        mIsSoundOn = PreferenceManager
            .getDefaultSharedPreferences(mContext).getBoolean(KEY_PREF_SOUND_ON, true);

        mManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mManager.getStreamMaxVolume(mStreamType);
    }

    /**
     * Synchronized so concurrent calls load once: a second caller waits, then returns on
     * mIsLoaded. mIsLoading lets beat avoid queueing another background load meanwhile.
     */
    public synchronized void loadResources() {
        if (mIsLoaded) {
            return;
        }
        mIsLoading = true;

        for (int i = 0; i <= 100; i++) {
            // Relies on the resource ids from pb000 onward being consecutive, so index i picks the
            // tone for value i.
            mSoundPoolTable[i] = load(mContext, R.raw.pb000 + i, PULSE_TONE_PRIORITY);
        }

        mIsLoaded = true;
        mIsLoading = false;
    }

    public void loadResourceAsBackground() {
        new AsyncTask<HeartBeat, Void, Void>() {
            @Override
            protected Void doInBackground(HeartBeat... heartBeats) {
                heartBeats[0].loadResources();
                return null;
            }
        }.execute(this);
    }

    public void beat() {
        if (mIsLoaded && mIsSoundOn) {
            final int volume = mManager.getStreamVolume(mStreamType);

            if (volume > 0) {
                // Example: stream volume 5 of a maximum 15 plays at 0.33 on both channels.
                final float streamVolumeDefault = (float) volume / mMaxVolume;

                // Copied once so the check and the table index use the same value even if
                // setSpO2Value runs between them.
                final int spO2Value = mSpO2Value;
                if (spO2Value >= 0) {
                    play(mSoundPoolTable[spO2Value], streamVolumeDefault, streamVolumeDefault,
                        PULSE_TONE_PRIORITY, NO_LOOP, ORIGINAL_RATE);
                }
            }
        } else if (!mIsLoaded && !mIsLoading) {
            // Nothing loaded and no load running, so loading starts off the calling thread and
            // this beat makes no sound.
            loadResourceAsBackground();
        }
    }

    public void setSpO2Value(int spO2Value) {
        mSpO2Value = spO2Value;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KEY_PREF_SOUND_ON.equals(key)) {
            // Defaults to on when the key is removed, matching the constructor's default.
            mIsSoundOn = sharedPreferences.getBoolean(key, true);
        }
    }
}
