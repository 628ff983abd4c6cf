/*
 * Builds the request descriptions for three activation calls. GET and DELETE send only device,
 * login and credential values, while POST also adds the fields of a purchase record. Each factory
 * builds its parameter map in layers: device values, then login, then password or token, then
 * purchase data. It then joins the configured server URL with a per-call path and sets the HTTP
 * method. HttpExecutor later sends every map entry as a request header.
 */
package shdd.android.components.activation.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import shdd.android.components.activation.ClientConfig;
import shdd.android.components.activation.model.Credentials;
import shdd.android.components.activation.model.PurchaseRecord;

public class ApiRequest {
    private HttpMethod method;
    private URL url;
    private Map<String, String> params;

    private static URL buildUrl (String basePart, String apiRequest) throws MalformedURLException {
        if (basePart.endsWith ("/"))
            basePart = basePart.substring (0, basePart.length () - 1);

        if (!apiRequest.startsWith ("/"))
            apiRequest = "/" + apiRequest;

        return new URL (basePart + apiRequest);
    }

    /**
     * Each call creates a new HashMap, so the callers below can add keys without affecting other
     * requests.
     */
    private static Map<String, String> commonParams (ClientConfig config) {
        HashMap<String, String> p = new HashMap<String, String> ();
        p.put ("device-id", config.getDeviceId ());
        p.put ("platform-id", config.getPlatformId ());
        p.put ("lang", config.getLang ());
        return p;
    }

    /**
     * Extended auth changes the key for the login value here. In authParams it also changes the
     * password key from "pwd" to "pwd-hash".
     */
    private static Map<String, String> loginParams (ClientConfig config, String login) {
        Map<String, String> p = commonParams (config);
        if (config.isExtendedAuth ())
            p.put ("loginOrEmail", login);
        else
            p.put ("login", login);
        return p;
    }

    public static ApiRequest createGet (ClientConfig config, Credentials creds) throws MalformedURLException {
        ApiRequest req = new ApiRequest ();
        req.params = authParams (config, creds);
        req.url = buildUrl (config.getServerUrl (), config.getGetPath ());
        // The method is set through the public setter, so a caller can still change it after the
        // request is created.
        req.setMethod (HttpMethod.GET);
        return req;
    }

    public static ApiRequest createPost (ClientConfig config, Credentials creds, PurchaseRecord receipt) throws MalformedURLException {
        ApiRequest req = new ApiRequest ();
        req.params = purchaseParams (config, creds, receipt);
        req.url = buildUrl (config.getServerUrl (), config.getPostPath ());
        req.setMethod (HttpMethod.POST);
        return req;
    }

    /**
     * Numeric purchase fields are sent as decimal strings, so a time of 1500 becomes "1500".
     */
    private static Map<String, String> purchaseParams (ClientConfig config, Credentials creds, PurchaseRecord record) {
        Map<String, String> p = authParams (config, creds);
        p.put ("orderId", record.orderId);
        p.put ("productId", record.productId);
        p.put ("purchaseToken", record.token);
        p.put ("packageName", record.packageName);
        p.put ("purchaseTime", Long.toString (record.time));
        p.put ("purchaseState", Long.toString (record.state));
        p.put ("ivs-id", Long.toString (record.ivsId));

        return p;
    }

    public static ApiRequest createDelete (ClientConfig config, Credentials creds) throws MalformedURLException {
        ApiRequest req = new ApiRequest ();
        req.params = authParams (config, creds);
        req.url = buildUrl (config.getServerUrl (), config.getDeletePath ());
        req.setMethod (HttpMethod.DELETE);
        return req;
    }

    /**
     * Login types other than 0 and 1 add no credential entry, so the request carries only the
     * device and login values.
     */
    private static Map<String, String> authParams (ClientConfig config, Credentials creds) {

        Map<String, String> p = loginParams (config, creds.getLogin ());
        // 0: password login, 1: Facebook token login
        switch (creds.getLoginType ()) {
            case 0:
                p.put (config.isExtendedAuth () ? "pwd-hash" : "pwd", creds.getPassHash ());
                break;
            case 1:
                p.put ("fb-token", creds.getFbToken ());
                break;
        }

        return p;
    }

    public HttpMethod getMethod () {
        return method;
    }

    public void setMethod (HttpMethod method) {
        this.method = method;
    }

    public URL getUrl () {
        return url;
    }

    public Map<String, String> getParams () {
        return params;
    }

    @Override
    public String toString () {
        return "IvsRequest ( " + url + params + " )";
    }
}
