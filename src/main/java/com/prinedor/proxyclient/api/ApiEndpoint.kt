/*
 * Declares the proxy calls that Retrofit implements in ProxyClient.initialize, whose interceptor
 * adds env, version and Accept-Language to each one. The relative paths resolve against the
 * configured base URL, and pcCode fills the {pcCode} segment. Each call returns an RxJava 2 Single
 * that performs the request when subscribed.
 */
package com.prinedor.proxyclient.api

import com.prinedor.proxyclient.model.remote.AppConfiguration
import com.prinedor.proxyclient.model.remote.AppOneConfiguration
import com.prinedor.proxyclient.model.remote.CenterLexical
import com.prinedor.proxyclient.model.remote.PushConfiguration
import com.prinedor.proxyclient.model.remote.ServiceCategory
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit interface of the proxy API.
 */
interface ApiEndpoint {

    @GET("proxy/one/configuration")
    fun getOneConfiguration(): Single<AppOneConfiguration>

    /**
     * global is never null, so it is always sent; Kotlin callers that omit it send global=false,
     * and Java callers must pass it.
     */
    @GET("proxy/centers/{pcCode}/push")
    fun getCenterPushConfiguration(
        @Path("pcCode") pcCode: String,
        @Query("global") global: Boolean = false
    ): Single<PushConfiguration>

    @GET("proxy/centers/{pcCode}/configuration")
    fun getAppConfiguration(@Path("pcCode") pcCode: String): Single<AppConfiguration>

    @GET("proxy/centers/{pcCode}/lexical")
    fun getCenterLexical(@Path("pcCode") pcCode: String): Single<CenterLexical>

    @GET("proxy/one/lexical")
    fun getOneLexical(): Single<CenterLexical>

    @GET("proxy/centers/{pcCode}/services")
    fun getServiceCategories(@Path("pcCode") pcCode: String): Single<List<ServiceCategory>>

    // Raw JSON, kept as is by the caller
    @GET("proxy/centers/{pcCode}/loyalty")
    fun getLoyaltyConfig(@Path("pcCode") pcCode: String): Single<ResponseBody>

    /**
     * Wrapping in Response makes an HTTP error status arrive as a value; only failures such as
     * network errors reach the Single's error path.
     */
    @POST("proxy/logs")
    fun sendLogs(@Body body: Map<String, String>): Single<Response<Void>>
}
