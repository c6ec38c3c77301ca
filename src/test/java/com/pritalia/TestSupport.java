package com.pritalia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.pritalia.datas.bean.User;
import com.pritalia.helper.UBSharedPreferencesHelper;
import com.pritalia.stubserver.StubServer;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the stub server on the app's configured port, and waiting for async work. */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    /** A fresh stub server (fresh state) on port 8089, where the app's settings point. */
    public static void restartServer() {
        if (server != null) server.stop();
        server = StubServer.start(8089);
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Seeds the stored sign-in of the stub server's demo visitor: its tokens and its user JSON. */
    public static User signIn(String userJson) {
        UBSharedPreferencesHelper.setCognitoAccessToken("token-1");
        UBSharedPreferencesHelper.setCognitoRefreshToken("refresh-1");
        User user = new Gson().fromJson(userJson, User.class);
        UBSharedPreferencesHelper.setConnectedUser(user);
        return user;
    }
}
