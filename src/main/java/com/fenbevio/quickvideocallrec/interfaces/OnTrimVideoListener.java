package com.fenbevio.quickvideocallrec.interfaces;

import android.net.Uri;

/**
 * Covers a trim's lifecycle: it starts, then ends with a result uri, a cancel, or an error
 * message.
 */
public interface OnTrimVideoListener {


    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
