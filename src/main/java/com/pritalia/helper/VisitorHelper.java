/*
 * Gets a readable error from a failed Retrofit visitor call, preferring the "message" field of the
 * JSON body and falling back on the HTTP status text.
 */
package com.pritalia.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class VisitorHelper {

    private static final Logger LOGGER = Logger.getLogger(VisitorHelper.class);

    /**
     * The "message" of the visitor API error body, else the HTTP status message.
     */
    public static String getVisitorErrorMessage(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // string() consumes the body, so it can be read only once; a body that is not JSON
                // throws a RuntimeException, which is caught below.
                JsonElement json = JsonParser.parseString(errorBody.string());
                if (json.isJsonObject()) {
                    JsonObject object = json.getAsJsonObject();
                    if (object.has("message")) {
                        return object.get("message").getAsString();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A failure to read or parse the body is logged, and the method then returns the
                // status message.
                LOGGER.e("Visitor error body not readable", e);
            }
        }
        return response.message();
    }
}
