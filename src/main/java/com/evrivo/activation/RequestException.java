/*
 * Checked exception with a message, caught around the cipher call in LicenseProtocol.encrypt.
 */
package com.evrivo.activation;

public class RequestException extends Exception {
	public RequestException(String detailMessage) {
		super(detailMessage);
	}
}
