/*
 * Uses every BrandSpecs default unchanged and adds no overrides.
 */
package com.evrivo.branding;

public class DefaultBranding2 extends BrandSpecs {


}
