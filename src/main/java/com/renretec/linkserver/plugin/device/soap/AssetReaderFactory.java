/*
 * Creates a new SoapAssetReader for the given service builder on each call.
 */
package com.renretec.linkserver.plugin.device.soap;

public class AssetReaderFactory {
    public SoapAssetReader instantiate(final SoapServiceBuilder aSoapServiceBuilder) {
        return new SoapAssetReader(aSoapServiceBuilder);
    }
}
