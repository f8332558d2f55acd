/*
 * Retrofit generates the calls from these annotations. Each method returns a Call that the caller
 * enqueues, and bodies and replies go through the Gson converter set up in ApiUtils.
 */
package com.brinozo.bus_driver.network;

import com.brinozo.bus_driver.model.SettingResponse;
import com.brinozo.bus_driver.model.Student;
import com.brinozo.bus_driver.model.StudentUpdateRequest;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The bus API. A null api key is left out of the request.
 */
public interface BusService {

    @GET("students")
    Call<List<Student>> getStudents(@Header("Api-Key") String apiKey);

    @PUT("students/{id}")
    Call<Student> updateStudent(@Header("Api-Key") String apiKey, @Path("id") Integer id, @Body StudentUpdateRequest studentUpdateRequest);

    @PUT("students")
    Call<JsonObject> updateStudents(@Header("Api-Key") String apiKey, @Body StudentUpdateRequest studentUpdateRequest);

    @GET("settings")
    Call<SettingResponse> getSettings(@Header("Api-Key") String apiKey);

    @PUT("bus")
    Call<JsonObject> updateBus(@Header("Api-Key") String apiKey, @Body Map<String, Boolean> onBus);
}
