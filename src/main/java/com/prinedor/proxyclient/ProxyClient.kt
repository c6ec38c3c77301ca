/*
 * Holds the process-wide proxy API client and the configuration and lexical data loaded through
 * it. initialize builds an OkHttp client whose interceptor adds env and version query parameters
 * and, when a language is stored, an Accept-Language header. It then creates the ApiEndpoint
 * through Retrofit with Gson conversion and RxJava 2 adapters. Loaded data lives in plain
 * properties that callers set and read; nothing here fetches it. The language is kept in
 * SharedPreferences reached through the saved context, and Java callers reach the object through
 * INSTANCE.
 */
package com.prinedor.proxyclient

import android.content.Context
import android.content.SharedPreferences
import com.prinedor.proxyclient.api.ApiEndpoint
import com.prinedor.proxyclient.config.ProxyClientConfig
import com.prinedor.proxyclient.model.remote.AppOneConfiguration
import com.prinedor.proxyclient.model.remote.CenterLexical
import com.prinedor.proxyclient.model.remote.ConfigurationData
import com.prinedor.proxyclient.model.remote.Salesforce
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Entry point of the proxy client: the API endpoint and the configurations loaded from it.
 * initialize must run before the endpoint or the language are used.
 */
object ProxyClient {

    private const val PREFERENCES_NAME = "proxyclient"
    private const val LANG_KEY = "lang"

    private var context: Context? = null

    var apiEndpoint: ApiEndpoint? = null

    var oneConfiguration: AppOneConfiguration? = null

    @JvmField
    var pushConfiguration: Salesforce? = null

    private var appConfigurationData: ConfigurationData? = null
    private var centerLexicalData: CenterLexical? = null
    private var oneLexicalData: CenterLexical? = null

    /**
     * Stored in the "proxyclient" preferences; null before initialize or when none is stored.
     */
    var lang: String?
        get() = preferences()?.getString(LANG_KEY, null)
        set(value) {
            // Does nothing before initialize, when preferences() is null; apply writes in the
            // background, and storing null removes the key.
            preferences()?.edit()?.putString(LANG_KEY, value)?.apply()
        }

    fun initialize(context: Context, environment: String, config: ProxyClientConfig) {
        // Keeping the application context means this object does not hold on to an Activity; the
        // given context is used only when it has none.
        this.context = context.applicationContext ?: context
        // Every call carries the environment, the app version and the current language.
        val client = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                // New parameters are appended to any already present, so proxy/logs with
                // environment "dev" and version "2.1" becomes proxy/logs?env=dev&version=2.1.
                val url = request.url().newBuilder()
                    .addQueryParameter("env", environment)
                    .addQueryParameter("version", config.appVersion)
                    .build()
                val builder = request.newBuilder().url(url)
                // Read on each request, so a language change applies to the next call without a
                // new client; null or empty sends no header.
                val language = lang
                if (!language.isNullOrEmpty()) builder.header("Accept-Language", language)
                chain.proceed(builder.build())
            })
            .build()
        // Retrofit requires the base URL to end with "/", and the relative paths of ApiEndpoint
        // resolve against it. Calling initialize again replaces the endpoint.
        apiEndpoint = Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiEndpoint::class.java)
    }

    fun getPushConfiguration(): Salesforce? = pushConfiguration

    fun setPushConfiguration(value: Salesforce?) {
        pushConfiguration = value
    }

    fun getAppConfiguration(): ConfigurationData? = appConfigurationData

    fun setAppConfiguration(value: ConfigurationData?) {
        appConfigurationData = value
    }

    fun getCenterLexical(): CenterLexical? = centerLexicalData

    fun setCenterLexical(value: CenterLexical?) {
        centerLexicalData = value
    }

    fun getOneLexical(): CenterLexical? = oneLexicalData

    fun setOneLexical(value: CenterLexical?) {
        oneLexicalData = value
    }

    /**
     * Null before initialize; every language read and write goes through here.
     */
    private fun preferences(): SharedPreferences? =
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
