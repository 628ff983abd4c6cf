/*
 * Lets each protocol version read a response body from a stream into its own fields.
 */
package com.evrivo.activation;

import java.io.InputStream;

public interface ResponseParser {
	ResponseParser parse(InputStream in) throws Exception;
}
