package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.telemetry.WebRTCStats;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * The telemetry backend, reached through its own base URL.
 */
public interface IRestApiTelemetry {

    @GET("v1/telemetry/configuration")
    Call<TelemetryConfiguration> configuration();

    /**
     * The device information of the local participant, once per start of the telemetry.
     */
    @POST("v1/telemetry/device")
    Call<Void> sendDeviceInformation(@Body DeviceStats deviceStats);

    @POST("v1/telemetry/stats")
    Call<Void> sendStats(@Body WebRTCStats stats);

    @POST("v1/telemetry/stats/batch")
    Call<Void> sendStatsBatch(@Body List<WebRTCStats> stats);

    /**
     * The dump file of the Dolby Voice client for a conference, as the part "file".
     */
    @Multipart
    @POST("v1/telemetry/conferences/{conferenceId}/dvc/dump")
    Call<Void> uploadDvcDump(@Path("conferenceId") String conferenceId, @Part MultipartBody.Part file);

    /**
     * The log file of the Dolby Voice client for a conference, as the part "file".
     */
    @Multipart
    @POST("v1/telemetry/conferences/{conferenceId}/dvc/log")
    Call<Void> uploadDvcLog(@Path("conferenceId") String conferenceId, @Part MultipartBody.Part file);
}
