package com.daldaro.smartaccess;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The phone's audio, as Robolectric plays it, except that Android also takes parameters without
 * the closing ';' (as the app's calls set "noise_suppression=on").
 */
@Implements(AudioManager.class)
public class PhoneAudio extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
