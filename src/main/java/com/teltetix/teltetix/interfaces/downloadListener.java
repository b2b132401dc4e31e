/*
 * Callback carrying the URL tied to a pressed download button.
 */
package com.teltetix.teltetix.interfaces;

public interface downloadListener {
    void onDownloadBtnClicked(String url);
}
