package com.zalvino.dev.avasystem.network;

import com.zalvino.dev.avasystem.utils.Constants;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the server api. The base url is Constants.BASE_URL unless the
 * system property "avasystem.baseUrl" names another server.
 */
public class NetworkUtils {

    /**
     * This client sends no Authorization header, for calls made before a token exists, such as
     * logins.
     */
    public static RetroInterface getRetrofit() {
        return build(new OkHttpClient());
    }

    /**
     * Same client, but every request carries the token in the Authorization header.
     */
    public static RetroInterface getRetrofit(String token) {
        // A new client is built on each call. An empty token still sends "Bearer " with nothing
        // after it.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .addHeader("Authorization", "Bearer " + token)
                        .build()))
                .build();
        return build(client);
    }

    private static RetroInterface build(OkHttpClient client) {
        // The property is read on each build, so setting it affects every client built afterwards.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("avasystem.baseUrl", Constants.BASE_URL))
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetroInterface.class);
    }
}
