/*
 * Wraps the app's HTTP endpoints in a request object that runs one request and is tied to a
 * lifecycle. A caller gets an instance from create with a LifecycleOwner and calls one builder
 * method. That method turns its arguments into headers, form fields, query values or multipart
 * parts and stores the resulting Retrofit Call in the call field. execute then enqueues that Call
 * and passes the parsed JSON or the error to an ApiCallback. Afterwards release cancels what is
 * left, detaches the lifecycle observer and clears all three fields, and an ON_DESTROY event from
 * the owner triggers the same release.
 */
package co.telvoria.daftarche.repository;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.model.PostModel;

import co.telvoria.daftarche.App;
import co.telvoria.daftarche.R;
import co.telvoria.daftarche.ui.activity.MainActivity;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class ApiRepository {

    // Returns a new, empty, mutable map, so each builder method can add its own fields without
    // touching another request's body.
    private HashMap<String, String> emptyBody() {
        return bundleBody(null);
    }

    // Callers use the result as the form body. Each key is read with getString,
    // so a value that is not a String comes back null. Retrofit's FieldMap rejects null values, so
    // every bundle entry must hold a String. A null bundle gives an empty map.
    private HashMap<String, String> bundleBody(@Nullable Bundle bundle) {
        final HashMap<String, String> body = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                body.put(key, bundle.getString(key));
            }
        }
        return body;
    }

    // Builds a fresh header map for each request, so the Uid value is the phone stored when the
    // builder method runs, not when execute runs. When App.isValidPhone is false the map stays
    // empty and the request goes out without a Uid header.
    private HashMap<String, String> buildAuthHeaders() {
        final HashMap<String, String> headers = new HashMap<>();

        if (App.isValidPhone()) {
            headers.put("Uid", App.getStoredPhone());
        }

        return headers;
    }

    @SuppressWarnings("unused")
    public interface Api {
        /**
         * Prefix shared by every endpoint path below, so changing it moves all requests to another
         * API version at once.
         */
        String API = "api/v2.1.0";

        @FormUrlEncoded
        @POST(API + "/ad/add-ad.php")
        Call<JsonElement> addAd(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/pooyesh/add-pooyesh.php")
        Call<JsonElement> addPooyesh(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/report/add-report.php")
        Call<JsonElement> addReport(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/story/add-seen-story.php")
        Call<JsonElement> addSeenStory(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        /**
         * Multipart story upload with an image. The image part carries no name in its annotation
         * because a MultipartBody.Part already holds its form name ("image", set by createFormData
         * in the callers).
         */
        @Multipart
        @POST(API + "/addStory.php")
        Call<JsonElement> addStory(@HeaderMap HashMap<String, String> headers, @Part MultipartBody.Part image, @Part("caption") RequestBody text, @Part("color") RequestBody color,
                                   @Part("city") RequestBody city, @Part("province") RequestBody province);

        /**
         * Same endpoint as the overload above but with no image part; addStoryText uses it.
         */
        @Multipart
        @POST(API + "/addStory.php")
        Call<JsonElement> addStory(@HeaderMap HashMap<String, String> headers, @Part("caption") RequestBody text, @Part("color") RequestBody color,
                                   @Part("city") RequestBody city, @Part("province") RequestBody province);

        @GET(API + "/categories.php")
        Call<JsonElement> categories(@HeaderMap Map<String, String> headers);

        @FormUrlEncoded
        @POST(API + "/changeUserCity.php")
        Call<JsonElement> changeUserCity(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @GET(API + "/channelPost.php")
        Call<JsonElement> channelPost(@HeaderMap Map<String, String> headers, @Query("id") String id, @Query("postId") int postId, @Query("page") int page);

        @GET(API + "/cities.php")
        Call<JsonElement> cities(@HeaderMap Map<String, String> headers, @Query("global") boolean global);

        @GET(API + "/comment.php")
        Call<JsonElement> comment(@HeaderMap Map<String, String> headers, @Query("id") String id, @Query("page") int page);

        @FormUrlEncoded
        @POST(API + "/commentManager.php")
        Call<JsonElement> commentManager(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @GET(API + "/contacts.php")
        Call<JsonElement> contacts(@HeaderMap Map<String, String> headers, @Query("page") int page);

        @FormUrlEncoded
        @POST(API + "/crash.php")
        Call<JsonElement> crash(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/story/delete-story.php")
        Call<JsonElement> deleteStory(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> fields);

        @GET(API + "/detailVendor.php")
        Call<JsonElement> detailVendor(@HeaderMap Map<String, String> headers, @Query("id") String id, @Query("by") int by);

        @FormUrlEncoded
        @POST(API + "/invitation/execute-code-invitation.php")
        Call<JsonElement> executeCodeInvitation(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @GET(API + "/filterData.php")
        Call<JsonElement> filterData(@HeaderMap Map<String, String> headers);

        @GET(API + "/ad/get-amount-ad.php")
        Call<JsonElement> getAmountAd(@HeaderMap HashMap<String, String> headers,
                                   @Query("planId") String planId,
                                   @Query("planTitle") String planTitle,
                                   @Query("percentage") String percentage,
                                   @Query("province") String province,
                                   @Query("city") String city,
                                   @Query("date") String date
        );

        @GET(API + "/charge/get-charge.php")
        Call<JsonElement> getCharge(@HeaderMap HashMap<String, String> headers,
                                   @Query("operator") String operator,
                                   @Query("amount") String amount,
                                   @Query("mobile") String mobile,
                                   @Query("chargeType") String chargeType,
                                   @Query("payType") String payType);

        @GET(API + "/ad/get-form-ad.php")
        Call<JsonElement> getFormAd(@HeaderMap HashMap<String, String> headers);

        @GET(API + "/invitation/get-form-invitation.php")
        Call<JsonElement> getFormInvitation(@HeaderMap HashMap<String, String> headers);

        @GET(API + "/pooyesh/get-form-pooyesh.php")
        Call<JsonElement> getFormPooyesh(@HeaderMap HashMap<String, String> headers);

        @GET(API + "/report/get-form-report.php")
        Call<JsonElement> getFormReport(@HeaderMap HashMap<String, String> headers,
                                        @Query("key") int key,
                                        @Query("value") String value);

        @GET(API + "/pooyesh/get-list-pooyesh.php")
        Call<JsonElement> getListPooyesh(@HeaderMap HashMap<String, String> headers,
                                         @Query("verifierId") String id,
                                         @Query("page") int page
        );

        @GET(API + "/story/get-list-story.php")
        Call<JsonElement> getListStory(@HeaderMap HashMap<String, String> headers,
                                       @Query("id") String id,
                                       @Query("page") int page
        );

        @GET(API + "/wallet/get-list-transaction-wallet.php")
        Call<JsonElement> getListTransactionWallet(@HeaderMap HashMap<String, String> headers,
                                                   @Query("id") String id,
                                                   @Query("page") int page
        );

        @GET(API + "/pooyesh/get-pooyesh.php")
        Call<JsonElement> getPooyesh(@HeaderMap HashMap<String, String> headers,
                                     @Query("id") String id);

        @GET(API + "/wallet/get-wallet.php")
        Call<JsonElement> getWallet(@HeaderMap HashMap<String, String> headers,
                                   @Query("id") String id);

        @GET(API + "/wallet/increase-wallet.php")
        Call<JsonElement> increaseWallet(@HeaderMap HashMap<String, String> headers,
                                         @Query("amount") int amount
        );

        @FormUrlEncoded
        @POST(API + "/login.php")
        Call<JsonElement> login(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @GET(API + "/my.php")
        Call<JsonElement> my(@HeaderMap Map<String, String> headers);

        @GET(API + "/pooyesh/pay-pooyesh.php")
        Call<JsonElement> payPooyesh(@HeaderMap HashMap<String, String> headers,
                                     @Query("pooyeshId") int id,
                                     @Query("amount") int amount);

        @FormUrlEncoded
        @POST(API + "/post.php")
        Call<JsonElement> post(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/postSign.php")
        Call<JsonElement> postSign(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/rating.php")
        Call<JsonElement> rating(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/report.php")
        Call<JsonElement> report(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/save.php")
        Call<JsonElement> save(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/search.php")
        Call<JsonElement> search(@HeaderMap Map<String, String> headers, @FieldMap HashMap<String, String> body);

        @GET(API + "/suggestion.php")
        Call<JsonElement> suggestion(@HeaderMap Map<String, String> headers, @Query("page") int page);

        @GET(API + "/updateContacts.php")
        Call<JsonElement> updateContacts(@HeaderMap Map<String, String> headers, @Query("page") int page);

        @FormUrlEncoded
        @POST(API + "/updateFbToken.php")
        Call<JsonElement> updateFbToken(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @Multipart
        @POST(API + "/upload.php")
        Call<JsonElement> upload(@HeaderMap HashMap<String, String> headers, @Part MultipartBody.Part image);

        @FormUrlEncoded
        @POST(API + "/userSettings.php")
        Call<JsonElement> userSettings(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/vendorManager.php")
        Call<JsonElement> vendorManager(@HeaderMap HashMap<String, String> headers, @FieldMap HashMap<String, String> body);

        @FormUrlEncoded
        @POST(API + "/pooyesh/verify-pooyesh.php")
        Call<JsonElement> verifyPooyesh(@HeaderMap HashMap<String, String> headers,
                                        @FieldMap HashMap<String, String> fields);
    }

    // Lifecycle of the owner given to create; set to null by release so later events cannot reach
    // this instance.
    private Lifecycle lifecycle;
    // Kept so release can remove the exact observer object that the constructor added.
    private LifecycleObserver lifecycleObserver;
    // The request built by the most recent builder method. Each builder method overwrites it, so
    // only the latest one is run by execute or cancelled by release.
    private Call<JsonElement> call;

    // The observer is registered right away, so a request built and executed later is still
    // cancelled when the owner is destroyed.
    private ApiRepository(@NonNull LifecycleOwner owner) {
        lifecycle = owner.getLifecycle();
        // The cast picks LifecycleEventObserver as the target type for the method reference, so
        // onLifecycleEvent receives every event.
        lifecycleObserver = (LifecycleEventObserver) this::onLifecycleEvent;
        lifecycle.addObserver(lifecycleObserver);
    }

    // Entry point for all requests. A new instance should be created for each request, because
    // release clears the lifecycle link and the call.
    public static ApiRepository create(@NonNull LifecycleOwner owner) {
        return new ApiRepository(owner);
    }

    // Forwards every bundle entry as a form field under its own key, with no fields added.
    // addPooyesh and addReport follow the same rule.
    public ApiRepository addAd(Bundle bundle) {
        // bundleBody copies every key, so any extra key in the bundle is also sent to the server.
        HashMap<String, String> body = bundleBody(bundle);

        final Api api = App.getApiClient();

        call = api.addAd(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository addPooyesh(Bundle bundle) {
        HashMap<String, String> body = bundleBody(bundle);

        final Api api = App.getApiClient();

        call = api.addPooyesh(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository addReport(Bundle bundle) {
        HashMap<String, String> body = bundleBody(bundle);

        final Api api = App.getApiClient();

        call = api.addReport(buildAuthHeaders(), body);
        return this;
    }

    // The id is sent as its decimal text under "story_id", for example 42 becomes "42".
    // deleteStory uses the same key.
    public ApiRepository addSeenStory(int story_id) {
        HashMap<String, String> body = emptyBody();
        body.put("story_id", Integer.toString(story_id));

        final Api api = App.getApiClient();

        call = api.addSeenStory(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository categories() {
        final Api api = App.getApiClient();

        call = api.categories(buildAuthHeaders());
        return this;
    }

    // Fields in a @FieldMap must not be null, so phoneNumber must be given. The two ids are sent
    // as decimal text.
    public ApiRepository changeUserCity(@NonNull final String phoneNumber,
                                         final int cityId,
                                         final int provinceId) {
        HashMap<String, String> body = emptyBody();
        body.put("phoneNumber", phoneNumber);
        body.put("cityId", Integer.toString(cityId));
        body.put("provinceId", Integer.toString(provinceId));

        final Api api = App.getApiClient();

        call = api.changeUserCity(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository channelPost(String id, int postId, int page) {
        final Api api = App.getApiClient();

        call = api.channelPost(buildAuthHeaders(), id, postId, page);
        return this;
    }

    // Defaults the query to global=false.
    public ApiRepository cities() {
        return cities(false);
    }

    public ApiRepository cities(boolean global) {
        final Api api = App.getApiClient();

        call = api.cities(buildAuthHeaders(), global);
        return this;
    }

    public ApiRepository comment(String id, int page) {
        final Api api = App.getApiClient();

        call = api.comment(buildAuthHeaders(), id, page);
        return this;
    }

    // The comment id is sent under the generic key "id".
    public ApiRepository commentManager(int comment_id) {
        HashMap<String, String> body = emptyBody();
        body.put("id", Integer.toString(comment_id));

        final Api api = App.getApiClient();

        call = api.commentManager(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository contacts(int page) {
        final Api api = App.getApiClient();

        call = api.contacts(buildAuthHeaders(), page);
        return this;
    }

    // Both values are sent under the keys "cK" and "cV" as given, and neither may be null.
    public ApiRepository crash(String ck, String cv) {
        HashMap<String, String> body = emptyBody();
        body.put("cK", ck);
        body.put("cV", cv);

        final Api api = App.getApiClient();

        call = api.crash(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository deleteStory(int id) {
        HashMap<String, String> body = emptyBody();
        body.put("story_id", Integer.toString(id));

        final Api api = App.getApiClient();

        call = api.deleteStory(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository detailVendor(String id, int by) {
        final Api api = App.getApiClient();

        call = api.detailVendor(buildAuthHeaders(), id, by);
        return this;
    }

    public ApiRepository executeCodeInvitation(String code) {
        HashMap<String, String> body = emptyBody();
        body.put("invitationCode", code);

        final Api api = App.getApiClient();

        call = api.executeCodeInvitation(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository filterData() {
        final Api api = App.getApiClient();

        call = api.filterData(buildAuthHeaders());
        return this;
    }

    // The bundle itself must be non-null because it is read directly. Each missing key yields null
    // and is left out of the query.
    public ApiRepository getAmountAd(Bundle bundle) {
        String id = bundle.getString("planId");
        String title = bundle.getString("planTitle");
        String percent = bundle.getString("percentage");
        String province = bundle.getString("province");
        String city = bundle.getString("city");
        String date = bundle.getString("date");

        final Api api = App.getApiClient();

        call = api.getAmountAd(buildAuthHeaders(), id, title, percent, province, city, date);
        return this;
    }

    public ApiRepository getCharge(String operator,
                                   String amount,
                                   String mobile,
                                   String chargeType,
                                   String payType) {
        final Api api = App.getApiClient();

        call = api.getCharge(buildAuthHeaders(), operator, amount, mobile, chargeType, payType);
        return this;
    }

    public ApiRepository getFormAd() {
        final Api api = App.getApiClient();

        call = api.getFormAd(buildAuthHeaders());
        return this;
    }

    public ApiRepository getFormInvitation() {
        final Api api = App.getApiClient();

        call = api.getFormInvitation(buildAuthHeaders());
        return this;
    }

    public ApiRepository getFormPooyesh() {
        final Api api = App.getApiClient();

        call = api.getFormPooyesh(buildAuthHeaders());
        return this;
    }

    // reportType becomes the "key" query parameter and reportValue the "value" parameter.
    public ApiRepository formReport(int reportType, String reportValue) {
        final Api api = App.getApiClient();

        call = api.getFormReport(buildAuthHeaders(), reportType, reportValue);
        return this;
    }

    public ApiRepository listPooyesh(String verifierId, int page) {
        final Api api = App.getApiClient();

        call = api.getListPooyesh(buildAuthHeaders(), verifierId, page);
        return this;
    }

    // The sender value is sent as the "id" query parameter.
    public ApiRepository listStory(String sender, int page) {
        final Api api = App.getApiClient();

        call = api.getListStory(buildAuthHeaders(), sender, page);
        return this;
    }

    // The phone number is sent as the "id" query parameter; wallet below does the same.
    public ApiRepository listTransactionWallet(String phoneNumber, int page) {
        final Api api = App.getApiClient();

        call = api.getListTransactionWallet(buildAuthHeaders(), phoneNumber, page);
        return this;
    }

    public ApiRepository pooyesh(String id) {
        final Api api = App.getApiClient();

        call = api.getPooyesh(buildAuthHeaders(), id);
        return this;
    }

    public ApiRepository wallet(String phoneNumber) {
        final Api api = App.getApiClient();

        call = api.getWallet(buildAuthHeaders(), phoneNumber);
        return this;
    }

    public ApiRepository increaseWallet(int amount) {
        final Api api = App.getApiClient();

        call = api.increaseWallet(buildAuthHeaders(), amount);
        return this;
    }

    public ApiRepository login(@NonNull final String invitationCode,
                                @NonNull final String phoneNumber,
                                final String activationCode) {
        HashMap<String, String> body = emptyBody();
        body.put("phoneNumber", phoneNumber);
        body.put("invitationCode", invitationCode);
        // The activation code is added only when App.isNonBlankString accepts it. Otherwise the
        // form has just the phone number and invitation code.
        if (App.isNonBlankString(activationCode)) {
            body.put("activationCode", activationCode);
        }

        final Api api = App.getApiClient();

        call = api.login(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository my() {
        final Api api = App.getApiClient();

        call = api.my(buildAuthHeaders());
        return this;
    }

    public ApiRepository payPooyesh(int pooyeshId, int amount) {
        final Api api = App.getApiClient();

        call = api.payPooyesh(buildAuthHeaders(), pooyeshId, amount);
        return this;
    }

    // The PostModel's id and text are copied into the form together with type. getText must not
    // return null, since a null field makes Retrofit reject the form.
    public ApiRepository post(@NonNull final PostModel sendPost, int type) {
        final HashMap<String, String> body = emptyBody();
        body.put("type", Integer.toString(type));
        body.put("post_id", Integer.toString(sendPost.getId()));
        body.put("text", sendPost.getText());

        final Api api = App.getApiClient();
        call = api.post(buildAuthHeaders(), body);

        return this;
    }

    public ApiRepository postSign(String sign) {
        final HashMap<String, String> body = emptyBody();
        // A null sign is left out, which sends an empty form instead of a null field.
        if (sign != null) {
            body.put("sign", sign);
        }

        final Api api = App.getApiClient();

        call = api.postSign(buildAuthHeaders(), body);
        return this;
    }

    // id and text must not be null. rating goes out as decimal text, for example 4 becomes "4".
    public ApiRepository rating(String id, String text, int rating) {
        final HashMap<String, String> body = emptyBody();
        body.put("id", id);
        body.put("text", text);
        body.put("rating", Integer.toString(rating));

        final Api api = App.getApiClient();

        call = api.rating(buildAuthHeaders(), body);
        return this;
    }

    // Unlike the other builder methods, this one executes the request itself and returns nothing.
    // Its callbacks are empty, so any result or error is dropped, and release still runs after the
    // response.
    public void report(MainActivity mainActivity, String vid, String report) {
        final HashMap<String, String> body = emptyBody();
        body.put("vid", vid);
        body.put("report", report);

        final Api api = App.getApiClient();

        call = api.report(buildAuthHeaders(), body);
        execute(new ApiCallback() {
            @Override
            public void onSuccess(JsonElement jsonElement) {

            }

            @Override
            public void onError(Throwable throwable) {

            }
        });

        // The toast appears as soon as the request is queued, before any response arrives.
        Toast.makeText(mainActivity, mainActivity.getText(R.string.sending), Toast.LENGTH_SHORT).show();
    }

    public ApiRepository save(String id) {
        final HashMap<String, String> body = emptyBody();
        body.put("id", id);

        final Api api = App.getApiClient();

        call = api.save(buildAuthHeaders(), body);
        return this;
    }

    // Every argument becomes a form field. Ints go out as decimal text and isPezeshkan as "true"
    // or "false". keyWord and the four sort strings must not be null, because a null @FieldMap
    // value makes Retrofit reject the request.
    public ApiRepository search(String keyWord,
                                 boolean isPezeshkan,
                                 int page,
                                 int pId, int cId,
                                 int catId, int subCatId,
                                 String sort, String sortRating,
                                 String sortSave, String sortSeen) {
        final HashMap<String, String> body = emptyBody();
        body.put("page", Integer.toString(page));
        body.put("searchQuery", keyWord);
        body.put("isPezeshkan", Boolean.toString(isPezeshkan));
        body.put("filterProvince", Integer.toString(pId));
        body.put("filterCity", Integer.toString(cId));
        body.put("filterCategory", Integer.toString(catId));
        body.put("filterSubcategory", Integer.toString(subCatId));
        body.put("sort", sort);
        body.put("sortRating", sortRating);
        body.put("sortSave", sortSave);
        body.put("sortSeen", sortSeen);

        final Api api = App.getApiClient();

        call = api.search(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository suggestion(int page) {
        final Api api = App.getApiClient();

        call = api.suggestion(buildAuthHeaders(), page);
        return this;
    }

    public ApiRepository updateContacts(int page) {
        final Api api = App.getApiClient();

        call = api.updateContacts(buildAuthHeaders(), page);
        return this;
    }

    public ApiRepository updateFbToken(String token) {
        HashMap<String, String> body = emptyBody();
        body.put("token", token);
        final Api api = App.getApiClient();

        call = api.updateFbToken(buildAuthHeaders(), body);
        return this;
    }

    // Sends the file as a multipart part named "image" with the file's own name. The progress
    // listener does nothing, so progress is computed but not shown.
    public ApiRepository upload(File image) {
        RequestBody fileBody = new ProgressRequestBody(image, percent -> {
        });
        MultipartBody.Part requestImage = MultipartBody.Part.createFormData("image", image.getName(), fileBody);

        final Api api = App.getApiClient();

        call = api.upload(buildAuthHeaders(), requestImage);
        return this;
    }

    // autoCharge goes out as "true" or "false" under isActiveAutoCharge. name and email must not
    // be null.
    public ApiRepository userSettings(String name, String email, boolean autoCharge) {
        final HashMap<String, String> body = emptyBody();
        body.put("name", name);
        body.put("email", email);
        body.put("isActiveAutoCharge", Boolean.toString(autoCharge));

        final Api api = App.getApiClient();

        call = api.userSettings(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository vendorManager(@Nullable String vendor) {
        HashMap<String, String> body = emptyBody();
        // A null vendor sends an empty form rather than a null field.
        if (vendor != null) {
            body.put("vendor", vendor);
        }

        final Api api = App.getApiClient();

        call = api.vendorManager(buildAuthHeaders(), body);
        return this;
    }

    // Both ids go out as decimal text. The first id is sent under "pooyesh_id".
    public ApiRepository verifyPooyesh(final int id,
                                        final int verifierId) {
        HashMap<String, String> body = emptyBody();
        body.put("pooyesh_id", Integer.toString(id));
        body.put("verifierId", Integer.toString(verifierId));

        final Api api = App.getApiClient();

        call = api.verifyPooyesh(buildAuthHeaders(), body);
        return this;
    }

    public ApiRepository addStoryWithImage(@Nullable final File image,
                                           final String text,
                                           final String color,
                                           final int city,
                                           final int province) {

        // With no image the request switches to the text-only multipart overload, so callers can
        // always use this method.
        if (image == null) {
            return addStoryText(text, color, city, province);
        }

        ProgressRequestBody fileBody = new ProgressRequestBody(image, percent -> {
        });
        MultipartBody.Part imageBody = MultipartBody.Part.createFormData("image", image.getName(), fileBody);

        // Each text value becomes its own multipart part. OkHttp's RequestBody.create needs a
        // non-null string, so text and color must be given. city and province are sent as decimal
        // text.
        RequestBody textBody = RequestBody.create(MediaType.parse("multipart/form-data"), text);
        RequestBody colorBody = RequestBody.create(MediaType.parse("multipart/form-data"), color);
        RequestBody cityBody = RequestBody.create(MediaType.parse("multipart/form-data"), Integer.toString(city));
        RequestBody provinceBody = RequestBody.create(MediaType.parse("multipart/form-data"), Integer.toString(province));

        final Api api = App.getApiClient();

        call = api.addStory(buildAuthHeaders(), imageBody, textBody, colorBody, cityBody, provinceBody);
        return this;
    }

    // Builds the same four text parts as addStoryWithImage and uses the overload that has no image
    // part.
    public ApiRepository addStoryText(final String text,
                                      final String color,
                                      final int city,
                                      final int province) {
        RequestBody textBody = RequestBody.create(MediaType.parse("multipart/form-data"), text);
        RequestBody colorBody = RequestBody.create(MediaType.parse("multipart/form-data"), color);
        RequestBody cityBody = RequestBody.create(MediaType.parse("multipart/form-data"), Integer.toString(city));
        RequestBody provinceBody = RequestBody.create(MediaType.parse("multipart/form-data"), Integer.toString(province));

        final Api api = App.getApiClient();

        call = api.addStory(buildAuthHeaders(), textBody, colorBody, cityBody, provinceBody);
        return this;
    }

    // Enqueues the stored call, so the request runs off the calling thread and the callback runs
    // once it completes. Returns the same Call so the caller can cancel it, or null when no
    // builder method has run or the instance was already released.
    public Call<JsonElement> execute(final ApiCallback callback) {
        if (call == null) {
            return null;
        }

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                // A response counts as success only when the call was not cancelled, the HTTP
                // status is successful and Gson produced a body. Everything else goes to the
                // failure path, with the HTTP status message wrapped in a Throwable.
                if (!call.isCanceled() && response.isSuccessful() && response.body() != null) {
                    if (callback != null) {
                        callback.onSuccess(response.body());
                    }
                } else {
                    // This calls the onFailure method below, which reports the error unless the
                    // call was cancelled and then releases. The release after it then finds the
                    // fields already cleared and does nothing.
                    onFailure(call, new Throwable(response.message()));
                }
                // release here refers to the outer ApiRepository method, since Callback has no
                // release of its own. It runs after the callback, so the callback may still read
                // the call.
                release();
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                // After release or ON_DESTROY has cancelled the call, Retrofit still calls
                // onFailure, and the isCanceled check keeps that from reaching the ApiCallback.
                if (!call.isCanceled() && callback != null) {
                    callback.onError(t);
                }
                release();
            }
        });

        return call;
    }

    // Can be called more than once. The null checks make a second call do nothing, which both
    // execute paths rely on.
    public void release() {
        // Cancelling a call that is still running makes Retrofit deliver onFailure, where the
        // cancelled flag suppresses the callback.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }

        // Removing the observer stops the owner's lifecycle from keeping a reference to this
        // instance once the request is finished.
        if (lifecycle != null && lifecycleObserver != null) {
            lifecycle.removeObserver(lifecycleObserver);
        }

        // Clearing the fields makes a later execute return null instead of running the old request
        // again.
        call = null;
        lifecycle = null;
        lifecycleObserver = null;
    }

    // Only ON_DESTROY matters. Other events such as ON_STOP let a queued request keep running.
    private void onLifecycleEvent(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            release();
        }
    }

    // Receives one of the two results from execute. Both methods run in the thread where Retrofit
    // delivers enqueue callbacks, which on Android is the main thread by default.
    public interface ApiCallback {
        void onSuccess(JsonElement jsonElement);

        void onError(Throwable throwable);
    }

    // Streams a file as the request body and reports upload progress on the main thread.
    public static class ProgressRequestBody extends RequestBody {

        /**
         * Size of each chunk read from the file, and so the step size between progress reports.
         */
        final private static int BUFFER_SIZE = 1024;
        private final File file;
        private final ProgressListener listener;

        public ProgressRequestBody(final File file, @Nullable final ProgressListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("multipart/form-data");
        }

        @Override
        public long contentLength() {
            // The length sent as the request's Content-Length. It has to match the number of bytes
            // writeTo writes.
            return file.length();
        }

        /**
         * Streams the file in chunks of at most BUFFER_SIZE bytes. An IOException from opening,
         * reading or writing leaves this method, so the request fails instead of sending a cut
         * body.
         */
        @Override
        public void writeTo(@NonNull okio.BufferedSink sink) throws IOException {

            // Read once and used as the base for every percentage during this write.
            long fileSize = file.length();
            final byte[] buffer = new byte[BUFFER_SIZE];
            // Opened on each writeTo call, so OkHttp can write the body again, for example on a
            // retry, and read the file from the start each time.
            final FileInputStream in = new FileInputStream(file);

            try {
                long uploaded = 0;
                int read;

                // Each pass reads up to 1024 bytes and writes exactly the number read. An empty
                // file ends the loop at once, so no progress is posted and there is no division by
                // a zero size.
                while ((read = in.read(buffer)) != -1) {
                    // The lambda below needs an effectively final copy, because uploaded keeps
                    // changing.
                    final long finalUploaded = uploaded;
                    // writeTo runs on OkHttp's network thread, so progress is posted to the main
                    // thread. Each report holds the bytes sent before this chunk. For a 2500-byte
                    // file the reads are 1024, 1024 and 452 bytes, and the posted values are 0, 40
                    // and 81 percent.
                    App.getMainHandler().post(() -> updateProgress(finalUploaded, fileSize));
                    uploaded += read;
                    sink.write(buffer, 0, read); // WRITE IMAGE
                }
            } finally {
                // Closed in finally so the file is released whether the loop ends normally or
                // through an exception.
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the main thread some time after the post, when the write may already have moved
         * past that chunk.
         */
        private void updateProgress(long uploaded, long fileSize) {
            // Multiplying before dividing keeps the percentage from truncating to 0, for example
            // 1024*100/2500 = 40. Doing it in long avoids int overflow for files larger than about
            // 21 MB.
            listener.onProgress((int) (uploaded * 100 / fileSize));
        }

        /**
         * Callback that receives a whole-number percentage from 0 upward, once for each chunk
         * read.
         */
        public interface ProgressListener {
            void onProgress(int percent);
        }
    }
}
