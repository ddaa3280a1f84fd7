package com.dortaren.anywhere;

/**
 * The APK asset of a release: file name, download URL and the digest GitHub publishes for it
 * (e.g. "sha256:..."; "" when absent).
 */
public final class UpdateCheckCallback {
    /** Asset file name, e.g. "AnyWhere_2.12.0_universal_release.apk". */
    public final String context;
    /** Download URL. */
    public final String target;
    public final String digest;

    public UpdateCheckCallback(String name, String url, String digest) {
        this.context = name;
        this.target = url;
        this.digest = digest;
    }
}
