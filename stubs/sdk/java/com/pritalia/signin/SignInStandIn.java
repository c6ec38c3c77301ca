// Stand-in for the sign-in service the offer screen opens: signs the visitor in through the stub
// server's auth/token and hands back the tokens.
package com.pritalia.signin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pritalia.R;
import com.pritalia.datas.bean.Connect;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignInStandIn {

    public interface Callback {
        void onSignedIn(Connect.TokenResponse tokens);

        void onError(Exception error);
    }

    /**
     * The address typed into the service's form; a run or a test may set another one.
     */
    public static String email = "anna@example.com";

    /**
     * Posts on a thread; the callback runs on the main thread.
     */
    public static void signIn(Context context, Callback callback) {
        String url = context.getString(R.string.api_base_url) + "auth/token";
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("email", email);
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Sign-in refused: " + response.code());
                }
                Connect.TokenResponse tokens = new Gson().fromJson(response.body().string(), Connect.TokenResponse.class);
                mainThread.post(() -> callback.onSignedIn(tokens));
            } catch (IOException e) {
                mainThread.post(() -> callback.onError(e));
            }
        }).start();
    }
}
