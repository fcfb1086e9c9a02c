package com.pridatra.unity.tools.share;

/**
 * Told by ShareUtils.saveImage, on the UI thread, whether the image reached the gallery.
 */
public interface ShareCallback {
    void succeed();

    void failed();
}
