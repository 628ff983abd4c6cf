/*
 * Adds no overrides, so it behaves exactly like BrandSpecs.
 */
package com.evrivo.branding;

class BasicBranding extends BrandSpecs {

}
