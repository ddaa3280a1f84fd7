package com.dortaren.anywhere.xposed.config;

/**
 * One Wi-Fi information element of a fake network: its raw payload, element id and extension id.
 */
public final class InfoElementData {
    public final byte[] payload;
    public final int elementId;
    public final int extensionId;

    public InfoElementData(byte[] payload, int elementId, int extensionId) {
        this.payload = payload;
        this.elementId = elementId;
        this.extensionId = extensionId;
    }
}
