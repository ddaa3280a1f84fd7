package unnamed;

import com.dortaren.anywhere.ReleaseAsset;

/**
 * A release read by the update check (UpdateChecker.parseReleaseJson). The update dialog and its
 * buttons read it.
 */
public final class ReleaseInfo {
    /** The tag as published, e.g. "v2.12.0". */
    public String tagName;
    /** The tag's version number, e.g. "2.12.0", used for comparison. */
    public String version;
    /** The release name, or the tag when the release has none. */
    public String title;
    /** Markdown release notes, "" when there are none. */
    public String notes;
    /** ISO 8601 publication time, "" when unknown. */
    public String publishedAt;
    /** The release's web page. */
    public String releaseUrl;
    /** The universal APK to download. */
    public ReleaseAsset apkAsset;
}
