package ai.belvivia.android;

import ai.belvivia.android.utils.Constants;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import okhttp3.HttpUrl;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance the screens share for the AI server's endpoints
 * (BelviViaApiInterface), with the gson converter.
 */
public class BelviViaApiClient {
    /**
     * System property that points the client at another server than Constants.SERVER_BASE_URL,
     * e.g. http://127.0.0.1:8080 for the stand-in server on this machine.
     */
    public static final String SERVER_URL_PROPERTY = "belvivia.server.url";

    private static Retrofit retrofit;

    /**
     * Builds the client on first use, and again only when SERVER_URL_PROPERTY has changed since.
     * Callbacks are posted to the main looper: Retrofit picks that executor itself only when it
     * sees a Dalvik VM, so elsewhere (Robolectric) they would arrive on OkHttp's thread, and the
     * fragments show Toasts and dialogs from them.
     */
    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty(SERVER_URL_PROPERTY, Constants.SERVER_BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().equals(HttpUrl.get(baseUrl))) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
