/*
 * Declares the HTTP endpoints of a Retrofit client. Each method returns a Call that callers
 * execute or enqueue, and Retrofit reads the response into the named response type. Every endpoint
 * except the GET sends a multipart form, and each field, image or text, is passed as a RequestBody
 * part.
 */
package ai.belvivia.android;

import ai.belvivia.android.auth.MagicProfileResponse;
import ai.belvivia.android.drea.DreaScanResponse;
import ai.belvivia.android.feed.FeedResponse;
import ai.belvivia.android.feed.Model;
import ai.belvivia.android.feed.UploadResponse;
import ai.belvivia.android.swap.SwapResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;

public interface BelviViaApiInterface {
    @GET("/hello")
    Call<Model> hello();

    @Multipart
    @POST("/hairswap")
    @Streaming
    Call<SwapResponse> swap(
            @Part("selfie\"; filename=\"pp.png\" ") RequestBody file,
            @Part("hair_model") RequestBody id
    );

    /**
     * Uses the same path and hair_model field as swap, but the selfie part has no filename
     * attribute.
     */
    @Multipart
    @POST("/hairswap")
    @Streaming
    Call<SwapResponse> swapWithProfilePhoto(
            @Part("selfie") RequestBody file,
            @Part("hair_model") RequestBody id
    );

    @Multipart
    @POST("/Drea_scanface")
    @Streaming
    Call<DreaScanResponse> dreaScanFace(
            @Part("selfie\"; filename=\"pp.png\" ") RequestBody file,
            @Part("username") RequestBody username
    );

    /**
     * The hairmodel_id field is filled from the editedBy argument.
     */
    @Multipart
    @POST("/upload")
    @Streaming
    Call<UploadResponse> publishPost(
            @Part("selfie\"; filename=\"pp.png\" ") RequestBody file,
            @Part("username") RequestBody username,
            @Part("hairmodel_id") RequestBody editedBy,
            @Part("category") RequestBody category,
            @Part("style") RequestBody style,
            @Part("gender") RequestBody gender
    );

    @Multipart
    @POST("/sign_up")
    @Streaming
    Call<MagicProfileResponse> createMagicProfile(
            @Part("selfie\"; filename=\"pp.png\" ") RequestBody file,
            @Part("username") RequestBody username,
            @Part("gender") RequestBody gender
    );

    @Multipart
    @POST("/feed")
    Call<FeedResponse> fetchFeed(
            @Part("username") RequestBody username,
            @Part("N") RequestBody N,
            @Part("start") RequestBody start,
            @Part("category") RequestBody category,
            @Part("style") RequestBody style,
            @Part("index") RequestBody index
    );
}
