/*
 * Keeps one Retrofit with the Gson converter and rebuilds it whenever BASE_URL has changed since
 * the last build.
 */
package com.brinozo.bus_driver.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit for the bus API.
 */
public class ApiUtils {

    /**
     * The bus API's base URL: by default the stand-in server in stubs/ on this machine.
     */
    public static String BASE_URL = "http://localhost:8080/";

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        // baseUrl() prints the URL in HttpUrl's normalised form. If BASE_URL is written another
        // way, this check fails on every call and a new Retrofit is built each time. Retrofit also
        // rejects a base URL that does not end in "/".
        if (retrofit == null || !retrofit.baseUrl().toString().equals(BASE_URL)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
