/*
 * Gives streams for query strings, their content type, and whether the source is local.
 */
package com.evrivo.core;

import java.io.InputStream;

public interface ContentSource
{
    public InputStream openStream(String query);
    public String getContentType();
    public boolean isLocal();
}
