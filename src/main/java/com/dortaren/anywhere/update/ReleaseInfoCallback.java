package com.dortaren.anywhere.update;

import unnamed.ReleaseInfo;

/** Result of UpdateChecker.fetchLatestFromApi, called on the HTTP client's thread. */
public interface ReleaseInfoCallback {
    void onRelease(ReleaseInfo release);

    /** message is localized for display; kind is the error class (timeout, dns, http, ...). */
    void onReleaseFailed(String message, String kind);
}
