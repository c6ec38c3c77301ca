/*
 * Dagger module that keeps the Application and provides it as the qualified Context, along with
 * one singleton Retrofit client for the visitor API.
 */
package com.pritalia.injection.module;

import android.app.Application;
import android.content.Context;

import com.pritalia.R;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.injection.ApplicationContext;
import com.pritalia.webservice.service.VisitorService;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class ApplicationModule {

    protected final Application mApplication;

    public ApplicationModule(Application application) {
        mApplication = application;
    }

    /**
     * This binding is not scoped, but it returns the same application instance every time.
     */
    @Provides
    @ApplicationContext
    Context provideContext() {
        return mApplication;
    }

    /**
     * The token is read on every request, so a sign-in after start is picked up.
     */
    @Provides
    @Singleton
    VisitorService provideVisitorService() {
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // header() replaces rather than appends, so any Authorization header a call
                    // sets itself is overwritten by the stored token.
                    final Request request = chain.request().newBuilder()
                            .header("Authorization", "Bearer " + UBSharedPreferencesHelper.getCognitoAccessToken())
                            .build();
                    return chain.proceed(request);
                })
                .build();
        // The base URL comes from a string resource. Call adapters for both RxJava 1 and RxJava 2
        // are registered, and Retrofit tries them in order, so service methods may return the
        // types of either library.
        return new Retrofit.Builder()
                .baseUrl(mApplication.getString(R.string.api_base_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(VisitorService.class);
    }
}
