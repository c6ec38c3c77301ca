/*
 * Retrofit declarations of the visitor API calls: the current visitor, their centres, legal texts
 * and opt-ins, plus one proxy offer call. Most calls return Retrofit's Response wrapper, so a
 * non-2xx status arrives as a value that the caller must check rather than as an error. The calls
 * mix RxJava 1 Observable and RxJava 2 Single return types.
 */
package com.pritalia.webservice.service;

import com.pritalia.datas.bean.Offer;
import com.pritalia.datas.bean.User;
import com.pritalia.datas.bean.VisitorApi.CustomerOptinsModel;
import com.pritalia.datas.bean.VisitorApi.LegalTextModel;
import com.pritalia.datas.bean.VisitorApi.VisitorResponse;
import com.pritalia.datas.bean.VisitorCenter;
import com.pritalia.datas.bean.VisitorCenterOnlyFavorite;
import com.pritalia.datas.bean.VisitorMain;

import java.util.List;

import io.reactivex.Single;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import rx.Observable;

public interface VisitorService {

    @GET("visitor/me")
    Observable<Response<VisitorResponse<User>>> getVisitor();

    @PATCH("visitor/me")
    Observable<Response<VisitorResponse<Void>>> patchVisitor(@Body VisitorMain visitorMain);

    /**
     * The visitor id goes into the path, unlike the other visitor calls, which use "me".
     */
    @GET("visitor/{visitorId}/centers")
    Observable<Response<VisitorResponse<List<VisitorCenter>>>> getVisitorCenters(@Path("visitorId") String visitorId);

    @PUT("visitor/me/centers")
    Observable<Response<VisitorResponse<Void>>> updatePreferredShoppingCenter(@Body VisitorCenterOnlyFavorite center);

    @GET("visitor/legal-texts")
    Single<Response<VisitorResponse<List<LegalTextModel>>>> getLatestLegalTexts();

    @GET("visitor/me/optins")
    Single<Response<VisitorResponse<List<CustomerOptinsModel>>>> getCustomerOptins();

    @POST("visitor/me/optins")
    Observable<Response<VisitorResponse<CustomerOptinsModel>>> createCustomerOptins(@Body CustomerOptinsModel optin);

    /**
     * The opt-in id is taken from a CustomerOptinsModel that the API returned earlier.
     */
    @DELETE("visitor/me/optins/{optinId}")
    Observable<Response<VisitorResponse<Void>>> deleteCustomerOptins(@Path("optinId") String optinId);

    /**
     * This call returns the Offer directly, so an HTTP failure reaches the subscriber as an error
     * instead of a Response.
     */
    @GET("proxy/centers/{pcCode}/offers/{id}")
    Observable<Offer> getOffer(@Path("pcCode") String pcCode, @Path("id") String id);
}
