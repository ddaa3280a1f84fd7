package com.dortaren.anywhere.update;

/** Result of UpdateChecker.fetchLatestFromPage, called on the HTTP client's thread. */
public interface LatestPageCallback {
    /** tagName is the tag the latest-release page redirects to, e.g. "v2.12.0". */
    void onLatestTag(String tagName);

    /** message is localized for display; kind is the error class (timeout, dns, http, ...). */
    void onPageFailed(String message, String kind);
}
