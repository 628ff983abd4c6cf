/*
 * Carries the outcome of a license fetch: an error code, an optional exception and the parsed
 * response.
 */
package com.evrivo.activation;

public class LicenseResult {
    public enum ErrorCode {
        RESPONSE_PARSE_ERROR,
        EMPTY_RESPONSE_ERROR,
        CLIENT_PROTOCOL_ERROR,
        IO_ERROR,
        UNKNOWN,
        NO_ERROR,
    }

    private Exception error = null;
    /**
     * Starts as NO_ERROR; the response stays null when no parser ran.
     */
    private ErrorCode errorCode = ErrorCode.NO_ERROR;

    private ResponseParser response;

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns this so calls chain, as in LicenseChecker.
     */
    public LicenseResult setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public LicenseResult setError(Exception error) {
        this.error = error;
        return this;
    }

	public void setResponse(ResponseParser response) {
		this.response = response;
	}
	
	public ResponseParser getResponse() {
		return response;
	}
}
