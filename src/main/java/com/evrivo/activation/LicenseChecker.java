/*
 * Checks a license by building a V5 request from a serial provider and a UUID and fetching it
 * synchronously through ActivationClient.
 */
package com.evrivo.activation;

public class LicenseChecker {
	private SerialProvider identity;
	
	public LicenseChecker(SerialProvider identity) {
		this.identity = identity;
	}
	
	private LicenseRequest buildRequest(SerialProvider identity, String uuid, LicenseProtocol.ProtocolVersion version) {
		return LicenseProtocol.createRequest(identity, uuid, version);
	}

	private LicenseResult fetchResult(String uuid, LicenseProtocol.ProtocolVersion version) {
        LicenseResult result;
		try {
			LicenseRequest request = this.buildRequest(this.identity, uuid, version);
			result = new ActivationClient().fetch(request);
		} catch (Exception e) {
			// Catches failures while building the request, keeping the exception with code
			// UNKNOWN; fetch reports its own errors in the result.
			result = new LicenseResult().setErrorCode(LicenseResult.ErrorCode.UNKNOWN).setError(e);
		}
		return result;
	}

	public LicenseResult checkLicense(String uuid) {
		return this.fetchResult(uuid, LicenseProtocol.ProtocolVersion.V5);
	}
}
