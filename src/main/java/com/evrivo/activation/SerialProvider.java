/*
 * Supplies the device serial that LicenseProtocol encodes into the p1 parameter.
 */
package com.evrivo.activation;

public interface SerialProvider {
	public String getSerial();
}
