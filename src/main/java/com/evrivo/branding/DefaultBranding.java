/*
 * Plain branding that reports no collection access.
 */
package com.evrivo.branding;

public class DefaultBranding extends BrandSpecs {

    public boolean hasCollectionAccess() {
        return false;
    }
}
