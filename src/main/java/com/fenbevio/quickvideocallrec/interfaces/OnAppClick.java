package com.fenbevio.quickvideocallrec.interfaces;

/**
 * Carries the adapter position of the tapped app item.
 */
public interface OnAppClick {
    void onAppClick(int position);
}
