package com.talbeza.android.nfbookreader.rendering;

/**
 * An instance declares the default value and allowed range of the app's
 * scaling feature.
 */
public class ScaleSetting {
    private final float mMaximumScale;
    /**
     * A Boolean, so null is kept and returned as is, distinct from false.
     */
    private final Boolean mUserScalable;

    public ScaleSetting(float initialScale, float minimumScale, float maximumScale, Boolean userScalable) {
        mMaximumScale = maximumScale;
        mUserScalable = userScalable;
    }

    public float getMaximumScale() {
        return mMaximumScale;
    }

    public Boolean getUserScalable() {
        return mUserScalable;
    }
}
