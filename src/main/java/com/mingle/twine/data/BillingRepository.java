/*
 * Builds one Retrofit client over the API base URL, with Gson for bodies and RxJava 2 return
 * types, behind a lazily created shared instance. Each public method calls one endpoint of the
 * private Api interface and sends the access token in the Authorization header. Most methods read
 * that token from the session at the moment they are called, while updateUser uses the token
 * carried by the user object. Callers subscribe to the returned streams, except for
 * recordScreenView, which subscribes itself.
 */
package com.mingle.twine.data;

import com.mingle.twine.TwineApplication;
import com.mingle.twine.managers.SessionManager;
import com.mingle.twine.models.CreditProduct;
import com.mingle.twine.models.IapTransaction;
import com.mingle.twine.models.User;
import com.mingle.twine.net.api.ApiConstants;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The server calls. Each runs on the io scheduler and answers on the main thread.
 */
public class BillingRepository {
    private static BillingRepository instance;

    private final Api api = new Retrofit.Builder()
            .baseUrl(ApiConstants.BASE_URL + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api.class);

    public static synchronized BillingRepository getInstance() {
        if (instance == null) {
            instance = new BillingRepository();
        }
        return instance;
    }

    /**
     * Read when a method is called, not when its stream is subscribed, so a token that changes in
     * between is not seen.
     */
    private static String accessToken() {
        return SessionManager.getInstance().getAccessToken(TwineApplication.getInstance());
    }

    /**
     * Sends the user with the access token it carries; answers the user the server stored.
     */
    public Observable<User> updateUser(int userId, User user) {
        return api.updateUser(userId, user.getAccessToken(), user)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The products of a type for a region; a null region asks for the server's default one.
     */
    public Single<List<CreditProduct>> fetchCreditProducts(String region, String type) {
        return api.getCreditProducts(region, type)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Records that the user saw the screen; nobody waits for the answer.
     */
    public void recordScreenView(int userId) {
        // Fires at once on the io scheduler; failures are only printed, and success is ignored.
        api.recordScreenView(userId, accessToken()).subscribeOn(Schedulers.io()).subscribe(() -> {
        }, Throwable::printStackTrace);
    }

    /**
     * Sends the store transaction to the server and answers with the user the server returns.
     */
    public Single<User> verifyPurchase(IapTransaction transaction) {
        return api.verifyPurchase(accessToken(), transaction)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Single<User> reloadUser(int userId) {
        return api.getUser(userId, accessToken())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * updateUser is the only endpoint typed as Observable; the others emit one value or
     * completion.
     */
    private interface Api {
        @PUT("users/{id}")
        Observable<User> updateUser(@Path("id") int userId, @Header("Authorization") String token, @Body User user);

        @GET("users/{id}")
        Single<User> getUser(@Path("id") int userId, @Header("Authorization") String token);

        @GET("credit_products")
        Single<List<CreditProduct>> getCreditProducts(@Query("region") String region, @Query("type") String type);

        @POST("users/{id}/screen_views")
        Completable recordScreenView(@Path("id") int userId, @Header("Authorization") String token);

        @POST("iap_transactions")
        Single<User> verifyPurchase(@Header("Authorization") String token, @Body IapTransaction transaction);
    }
}
