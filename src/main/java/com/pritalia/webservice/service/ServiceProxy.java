/*
 * Posts log lines to the proxy API. Each call sends a body with type and message on the io
 * scheduler and only logs the outcome locally. Nothing is returned to the caller, so failures
 * never reach the caller.
 */
package com.pritalia.webservice.service;

import com.pritalia.helper.Logger;
import com.prinedor.proxyclient.ProxyClient;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import io.reactivex.schedulers.Schedulers;

/**
 * Sends log lines to the proxy API. Fire and forget: failures are only logged locally.
 */
@Singleton
public class ServiceProxy {

    private static final Logger LOGGER = Logger.getLogger(ServiceProxy.class);

    @Inject
    public ServiceProxy() {
    }

    public void sendLogs(String type, String message) {
        final Map<String, String> body = new HashMap<>();
        body.put("type", type);
        body.put("message", message);
        // The subscription is not kept, so a request cannot be cancelled once sent.
        ProxyClient.INSTANCE.getApiEndpoint().sendLogs(body)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> LOGGER.d("Log sent: " + type),
                        e -> LOGGER.e("Log not sent: " + type, e));
    }

    public void sendTechnicalErrorLogs(String functionName, String email) {
        sendLogs("TECHNICAL_ERROR", functionName + " failed for " + email);
    }
}
