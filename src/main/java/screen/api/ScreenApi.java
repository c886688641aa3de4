/*
 * Declares the Retrofit calls the screen makes. Only registerScreen goes without an Authorization
 * header and sends its parameters as a query map; every other call takes the header as an
 * argument. fetchContent returns the raw body unparsed. Event and token posts are form-encoded,
 * and a screenshot travels as a single multipart part.
 */
package screen.api;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

/**
 * The management server's screen API. Paths are relative to AppConfig.baseUrl; the authorization
 * header is the "Bearer" value of PlayerHelper.getAuthHeader.
 */
public interface ScreenApi {

  @GET("screen/register")
  Call<ConfigResponse> registerScreen(@QueryMap Map<String, String> query);

  @GET("screen/content")
  Call<ResponseBody> fetchContent(@Header("Authorization") String authorization);

  @FormUrlEncoded
  @POST("screen/event")
  Call<EventResponse> postEvent(@Header("Authorization") String authorization, @FieldMap Map<String, String> data);

  @Multipart
  @POST("screen/screenshot")
  Call<UploadResponse> uploadScreenshot(@Header("Authorization") String authorization, @Part MultipartBody.Part file);

  @FormUrlEncoded
  @POST("screen/token")
  Call<EventResponse> sendToken(@Header("Authorization") String authorization, @Field("token") String token);
}
