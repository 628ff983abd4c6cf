/*
 * HTTP verbs; execute passes the constant's name to setRequestMethod.
 */
package shdd.android.components.activation.http;

public enum HttpMethod {
    GET,
    POST,
    HEAD,
    OPTIONS,
    PUT,
    DELETE,
    TRACE,
}
