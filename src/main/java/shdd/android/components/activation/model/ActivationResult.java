/*
 * Carries the outcome of one server exchange: status, raw response, the credentials used, and
 * current and previous serial lists. Instances come only from the Builder, whose build refuses a
 * missing status. Any other part may be null.
 */
package shdd.android.components.activation.model;

import java.util.List;

import shdd.android.components.activation.http.ApiResponse;
import shdd.android.components.activation.http.ResultCode;

public class ActivationResult {
    /**
     * Setters may be called in any order and return the builder for chaining; fields never set
     * stay null in the result.
     */
    public static class Builder {
        private ResultCode status;
        private ApiResponse response;
        private Credentials credentials;
        private List<ActivatedSerial> activatedSerials;
        private List<ActivatedSerial> previousSerials;

        public Builder setActivatedSerials(List<ActivatedSerial> activatedSerials) {
            this.activatedSerials = activatedSerials;
            return this;
        }

        public Builder setCredentials(Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder setResponse(ApiResponse response) {
            this.response = response;
            return this;
        }

        public Builder setStatus(ResultCode status) {
            this.status = status;
            return this;
        }

        /**
         * Status is the only required part; sendAndParse relies on this by always setting a code
         * before building.
         */
        public ActivationResult build() {
            if (status == null) {
                throw new NullPointerException("Cant create IvsActivatedCustomerSerials with status == null");
            }
            return new ActivationResult(status, response, credentials, activatedSerials, previousSerials);
        }

        public Builder setPreviousSerials(List<ActivatedSerial> previousSerials) {
            this.previousSerials = previousSerials;
            return this;
        }
    }

    private ResultCode status;
    private ApiResponse response;
    private Credentials credentials;
    private List<ActivatedSerial> activatedSerials;
    private List<ActivatedSerial> previousSerials;

    /**
     * Lists are stored as given, without copying.
     */
    private ActivationResult(ResultCode status, ApiResponse response, Credentials credentials, List<ActivatedSerial> activatedSerials, List<ActivatedSerial> previousSerials) {
        this.status = status;
        this.response = response;
        this.credentials = credentials;
        this.activatedSerials  = activatedSerials;
        this.previousSerials = previousSerials;
    }

    public ResultCode getStatus() {
        return status;
    }

    public ApiResponse getResponse() {
        return response;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Null when credentials were incomplete or the request failed; empty when the body held no
     * parseable serials.
     */
    public List<ActivatedSerial> getActivatedSerials() {
        return activatedSerials;
    }
}
