/*
 * Wraps calls to the activation server behind credential checks and turns every outcome into
 * either a ResultCode or an ActivationResult. The four instance entry points first reject
 * incomplete credentials with PRE_SEND_INVALID_USER_DATA. Otherwise they hand an anonymous
 * RequestAction to send or sendAndParse, which build a fresh HttpExecutor from the shared
 * ClientConfig and map exceptions to codes. The GET path also returns serials parsed from the
 * response body, next to serials parsed from the stored "last-server-response" value. The POST and
 * DELETE paths yield only a code, and the static filter works on any list that has already been
 * parsed.
 */
package shdd.android.components.activation;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import shdd.android.components.activation.http.ApiException;
import shdd.android.components.activation.http.ApiRequest;
import shdd.android.components.activation.http.ApiResponse;
import shdd.android.components.activation.http.HttpExecutor;
import shdd.android.components.activation.http.ResultCode;
import shdd.android.components.activation.model.ActivatedSerial;
import shdd.android.components.activation.model.ActivationResult;
import shdd.android.components.activation.model.Credentials;
import shdd.android.components.activation.model.PlatformEntry;
import shdd.android.components.activation.model.PurchaseRecord;

public class SerialService {
    /**
     * Фильтровать серийные номера по параметрам- платформам
     */
    public static List<ActivatedSerial> filterByPlatform(List<ActivatedSerial> activatedSerials,
                                                  PlatformEntry.Platform... platforms) {
        // The list must be non-null and the platform array non-null and non-empty. The loop below
        // also rejects null elements in the array, which containsAny would reject anyway.
        if (activatedSerials == null || platforms == null || platforms.length == 0) {
            throw new IllegalArgumentException();
        }

        for(PlatformEntry.Platform platform : platforms) {
            if (platform == null) {
                throw new IllegalArgumentException();
            }
        }

        List<ActivatedSerial> result = new ArrayList<ActivatedSerial>();

        // A serial is kept when any one of its platform types equals any requested platform, and
        // input order is preserved. ANY is not a wildcard: a serial typed [ANY] passes only when
        // ANY is requested, while [IOS, ANDROID] filtered by ANDROID, WEB passes.
        for(ActivatedSerial activeCode : activatedSerials) {
            if (PlatformEntry.Platform.containsAny(activeCode.getPlatformTypes(), platforms)) {
                result.add(activeCode);
            }
        }

        return result;
    }

    /**
     * Supplies the socket factory and request settings, and holds the stored last response; each
     * request builds its executor from it.
     */
    private ClientConfig settings;

    public SerialService(ClientConfig settings) {
        this.settings = settings;
    }

    /**
     * Reports only success or failure and drops the response. The executor is created inside the
     * try, so a failure while building it is mapped to a code as well. An ApiException carries its
     * own code, a malformed URL becomes PRE_SEND_INVALID_SERVER_URL, and anything else becomes
     * HTTP_UNDEFINED.
     */
    private ResultCode send(Credentials credentials, RequestAction action) {
        ResultCode code;
        try {
            HttpExecutor executor = new HttpExecutor(settings).setSocketFactory(settings.getSocketFactory());
            action.execute(credentials, executor);
            code = ResultCode.OK;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            code = ResultCode.PRE_SEND_INVALID_SERVER_URL;
        } catch (ApiException e) {
            code = e.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            code = ResultCode.HTTP_UNDEFINED;
        }

        return code;
    }

    /**
     * All result parts start as null, so a failure at any step leaves the later parts null in the
     * returned result while the status still explains why.
     */
    private ActivationResult sendAndParse(Credentials credentials, RequestAction action) {
        ResultCode code = null;
        ApiResponse response = null;
        List<ActivatedSerial> activatedSerials = null;
        List<ActivatedSerial> prevSerials = null;

        try {
            HttpExecutor executor = new HttpExecutor(settings).setSocketFactory(settings.getSocketFactory());
            response = action.execute(credentials, executor);

            // parseSerials never throws and returns an empty list for a null, empty or unparseable
            // body, so a malformed body still ends with status OK.
            activatedSerials = ActivatedSerial.parseSerials(response.getBody());
            // This is read only after the request has succeeded, so on any failure prevSerials
            // stays null rather than empty.
            prevSerials = ActivatedSerial.parseSerials(settings.getValue("last-server-response"));

            code = ResultCode.OK;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            code = ResultCode.PRE_SEND_INVALID_SERVER_URL;
        } catch (ApiException e) {
            code = e.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            code = ResultCode.HTTP_UNDEFINED;
        } finally {
            // результат собирается в любом случае; без статуса build() бросит исключение
            return new ActivationResult.Builder()
                    .setStatus(code)
                    .setResponse(response)
                    .setCredentials(credentials)
                    .setPreviousSerials(prevSerials)
                    .setActivatedSerials(activatedSerials).build();
        }
    }

    /**
     * A POST carrying the purchase; the result is OK whenever execute returns without an
     * exception, and the body is not examined.
     */
    private ResultCode sendPurchase(Credentials credentials, final PurchaseRecord purchase) {
        return send(credentials, new RequestAction() {
            @Override
            public ApiResponse execute(Credentials credentials, HttpExecutor executor) throws MalformedURLException, ApiException {
                return executor.execute(ApiRequest.createPost(settings, credentials, purchase));
            }
        });
    }

    /**
     * A DELETE built only from the credentials; its code is what checkCredentials reports.
     */
    private ResultCode checkStatus(Credentials credentials) {
        return send(credentials, new RequestAction() {
            @Override
            public ApiResponse execute(Credentials credentials, HttpExecutor executor) throws MalformedURLException, ApiException {
                return executor.execute(ApiRequest.createDelete(settings, credentials));
            }
        });
    }

    /**
     * A GET whose body is parsed into the activated serials.
     */
    private ActivationResult requestSerials(Credentials creds) {
        return sendAndParse(creds, new RequestAction() {
            @Override
            public ApiResponse execute(Credentials credentials, HttpExecutor executor) throws MalformedURLException, ApiException {
                return executor.execute(ApiRequest.createGet(settings, credentials));
            }
        });
    }

    /**
     * Credentials.load always returns an object, so the only check needed is completeness. An
     * incomplete load yields a result that has only a status.
     */
    public ActivationResult fetchStoredSerials() {
        Credentials creds = Credentials.load(settings);

        return creds.isIncomplete() ? new ActivationResult.Builder().setStatus(ResultCode.PRE_SEND_INVALID_USER_DATA).build() : requestSerials(creds);
    }

    public ActivationResult fetchSerials(Credentials credentials) {
        // Accepts null credentials and treats them the same as incomplete ones.
        return credentials == null || credentials.isIncomplete() ? new ActivationResult.Builder().setStatus(ResultCode.PRE_SEND_INVALID_USER_DATA).build() : requestSerials(credentials);
    }

    public ResultCode reportPurchase(Credentials credentials, PurchaseRecord purchase) {
        return credentials.isIncomplete() ? ResultCode.PRE_SEND_INVALID_USER_DATA : sendPurchase(credentials, purchase);
    }

    public ResultCode checkCredentials(Credentials credentials) {
        return credentials.isIncomplete() ? ResultCode.PRE_SEND_INVALID_USER_DATA : checkStatus(credentials);
    }

    /**
     * Lets send and sendAndParse share executor creation and error mapping; each implementation
     * builds and runs exactly one ApiRequest.
     */
    private interface RequestAction {
        ApiResponse execute(Credentials credentials, HttpExecutor executor)
                throws MalformedURLException, ApiException;
    }

}
