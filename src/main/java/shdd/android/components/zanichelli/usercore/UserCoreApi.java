/*
 * Wraps the v1 user API. Each public method builds a Retrofit call, and execute runs it
 * synchronously. execute turns HTTP failures, or an error object inside the body, into
 * UserCoreException. parse then maps the returned JSON text to a result type with Moshi. All three
 * public methods pass an empty list of accepted codes, so any non-2xx response surfaces as a
 * code-and-body exception.
 */
package shdd.android.components.zanichelli.usercore;

import okhttp3.ResponseBody;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import shdd.android.components.zanichelli.usercore.classes.GetLicensesResult;
import shdd.android.components.zanichelli.usercore.classes.LoginResult;
import shdd.android.components.zanichelli.usercore.classes.UserLoginResult;
import shdd.android.components.zanichelli.usercore.classes.ZanichelliError;

public class UserCoreApi {
    /**
     * One Moshi instance with DateAdapter backs all four adapters, so any Date field in these
     * types is read as day/month/year text.
     */
    private final Moshi moshi = new Moshi.Builder()
            .add(new DateAdapter())
            .build();
    private final JsonAdapter<ZanichelliError> errorAdapter =
            moshi.adapter(ZanichelliError.class);
    private final JsonAdapter<LoginResult> loginAdapter =
            moshi.adapter(LoginResult.class);
    private final JsonAdapter<UserLoginResult> userLoginAdapter =
            moshi.adapter(UserLoginResult.class);
    private final JsonAdapter<GetLicensesResult> licensesAdapter =
            moshi.adapter(GetLicensesResult.class);

    private final IZanichelliRetrofitV1 api;

    /**
     * Only the v1 URL, or its system-property override, becomes the base URL; Retrofit requires it
     * to end with a slash.
     */
    public UserCoreApi(ApiEnvironment env) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(env.getApiUrl());
        Retrofit retrofit = retrofitBuilder.build();
        api = retrofit.create(IZanichelliRetrofitV1.class);
    }

    private <T> T parse(JsonAdapter<T> jsonAdapter, String json) throws IOException, JSONException {
        try {
            T result = jsonAdapter.fromJson(json);
            // Moshi yields null for a JSON null literal; treating that as bad data means callers
            // never receive a null result.
            if (result == null) {
                throw new NullPointerException();
            }
            return result;
        } catch (JsonDataException | JsonEncodingException | NullPointerException e) {
            JSONException ret = new JSONException("could not parse response");
            ret.initCause(e);
            throw ret;
        }
    }

    private String parseBody(ResponseBody bd) throws IOException, JSONException, UserCoreException {
        if (bd == null) {
            throw new JSONException("no response body to parse");
        }
        // string() reads and closes the body, so the body can be consumed only once.
        String json = bd.string();
        // If the body is not a JSON object, such as an array, this constructor throws
        // JSONException.
        JSONObject jsonObj = new JSONObject(json);
        // A 2xx response can still carry a server error; only its nested error object is parsed
        // and thrown.
        if (jsonObj.has("error")) {
            JSONObject errObj = jsonObj.getJSONObject("error");
            ZanichelliError err = parse(errorAdapter, errObj.toString());
            throw new UserCoreException(err);
        }
        return json;
    }

    /**
     * Executes the call and checks the response body for an error object. Returns the raw response body.
     * For the HTTP codes in acceptedErrorCodes the error body is parsed as an error object.
     */
    private String execute(Call<ResponseBody> call, List<Integer> acceptedErrorCodes)
            throws IOException, JSONException, UserCoreException {
        Response<ResponseBody> response = call.execute();
        if (response.isSuccessful()) {
            return parseBody(response.body());
        }
        int code = response.code();
        ResponseBody errorBody = response.errorBody();
        // The error body is read once here, so the same text serves both the fallback exception
        // and the error-object parse.
        String rawErrorBody = errorBody != null ? errorBody.string() : null;
        UserCoreException httpException = new UserCoreException(code, rawErrorBody);
        if (acceptedErrorCodes.contains(code)) {
            try {
                ZanichelliError err = parse(errorAdapter, rawErrorBody);
                throw new UserCoreException(err);
            } catch (JSONException unused) {
                throw httpException;
            }
        }
        throw httpException;
    }

    public GetLicensesResult getLicenses(String sessionId, String login, boolean activeOnly, boolean dictionariesOnly)
            throws IOException, JSONException, UserCoreException {
        Call<ResponseBody> call = api.getUsersLicensedISBNs(sessionId, login, activeOnly, dictionariesOnly);
        return parse(licensesAdapter, execute(call, Collections.<Integer>emptyList()));
    }

    public LoginResult login(LoginCredentials creds) throws IOException, JSONException, UserCoreException {
        Call<ResponseBody> call = api.login(creds.getUsername(), creds.getPassword());
        return parse(loginAdapter, execute(call, Collections.<Integer>emptyList()));
    }

    public UserLoginResult userLogin(String sessionId, String login, String password)
            throws IOException, JSONException, UserCoreException {
        Call<ResponseBody> call = api.userLogin(sessionId, login, password);
        return parse(userLoginAdapter, execute(call, Collections.<Integer>emptyList()));
    }
}
