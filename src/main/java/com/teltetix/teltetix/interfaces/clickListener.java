/*
 * Callback reporting a clicked view, its position and a long-press flag.
 */
package com.teltetix.teltetix.interfaces;

import android.view.View;

public interface clickListener {
    void onClick(View view, int position, boolean isLongClick);
}
