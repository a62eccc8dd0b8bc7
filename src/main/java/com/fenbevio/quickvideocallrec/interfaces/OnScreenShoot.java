package com.fenbevio.quickvideocallrec.interfaces;

/**
 * Receives the file path of a saved screenshot.
 */
public interface OnScreenShoot {
    void onScreenShotTaken(String path);
}
