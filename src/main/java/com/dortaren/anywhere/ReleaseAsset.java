package com.dortaren.anywhere;

/**
 * The APK asset of a release: file name, download URL and the digest GitHub publishes for it
 * (e.g. "sha256:..."; "" when absent).
 */
public final class ReleaseAsset {
    /** Asset file name, e.g. "AnyWhere_2.12.0_universal_release.apk". */
    public final String name;
    /** Download URL. */
    public final String url;
    public final String digest;

    public ReleaseAsset(String name, String url, String digest) {
        this.name = name;
        this.url = url;
        this.digest = digest;
    }
}
