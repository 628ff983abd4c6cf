/*
 * Accumulates URL-encoded query parameters and joins them to the license server address.
 */
package com.evrivo.activation;

import java.net.URLEncoder;

public class LicenseRequest {
	private StringBuffer query = new StringBuffer();
    private LicenseProtocol.ProtocolVersion version;

    private void appendParam(String name, String value) {
		// The ampersand goes only between pairs, so adding protocol=5 then p2=X 1 yields
		// protocol=5&p2=X+1.
		if (query.length() != 0) {
			query.append("&");
		}
		query.append(URLEncoder.encode(name));
		query.append("=");
		query.append(URLEncoder.encode(value));
	}

    private String baseUrl() {
        // A license.server.url system property overrides the default, which ends in a question
        // mark so buildUrl appends the query directly.
        return System.getProperty("license.server.url", "http://license.example/fcgid/sld1_android.fcg?");
    }

    public LicenseProtocol.ProtocolVersion getVersion() {
        return version;
    }

    public void setVersion(LicenseProtocol.ProtocolVersion version) {
        this.version = version;
    }

    public void addParam(String name, String value, boolean mustEncode) {
		try {
			// If anything here throws, the parameter is left out of the query.
			appendParam(name, mustEncode ? LicenseCipher.encode(LicenseProtocol.encryptString(value, true)) : value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String buildUrl() {
		return baseUrl() + query.toString();
	}
}
