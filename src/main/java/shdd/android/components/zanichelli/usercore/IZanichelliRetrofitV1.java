/*
 * Declares the form-encoded POST endpoints of the v1 API that Retrofit turns into calls; each asks
 * for JSON and returns the raw body, which UserCoreApi checks for an error object and parses
 * itself.
 */
package shdd.android.components.zanichelli.usercore;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface IZanichelliRetrofitV1 {

    @Headers({ "Accept: application/json" })
    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Field("username") String loginId, @Field("password") String password);

    /**
     * Retrofit sends the two boolean flags as the form values true or false.
     */
    @Headers({ "Accept: application/json" })
    @FormUrlEncoded
    @POST("user/getUsersLicensedISBNs")
    Call<ResponseBody> getUsersLicensedISBNs(@Field("sessionId") String sessionId, @Field("loginId") String loginId,
            @Field("activeOnly") boolean activeOnly, @Field("dictionariesOnly") boolean dictionariesOnly);

    @Headers({ "Accept: application/json" })
    @FormUrlEncoded
    @POST("user/userLogin")
    Call<ResponseBody> userLogin(@Field("sessionId") String sessionId, @Field("loginId") String loginId,
            @Field("password") String password);
}
