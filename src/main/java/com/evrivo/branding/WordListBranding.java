package com.evrivo.branding;

public class WordListBranding extends BrandSpecs {
}
