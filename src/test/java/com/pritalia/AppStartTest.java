package com.pritalia;

import static com.pritalia.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.URApplication;
import com.prinedor.proxyclient.ProxyClient;
import com.salesforce.marketingcloud.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    @Test
    public void startConfiguresThePushSdkWithTheCentreOfTheAppScheme() {
        URApplication app = (URApplication) RuntimeEnvironment.getApplication();
        await(() -> ProxyClient.pushConfiguration != null);
        assertEquals("app-hoe", ProxyClient.pushConfiguration.getAppId());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("salesforce_channel"));
        AtomicReference<PushModuleInterface> push = new AtomicReference<>();
        SFMCSdk.requestSdk(sdk -> sdk.mp(push::set));
        await(() -> push.get() != null && "false".equals(push.get().getRegistrationManager().getAttributes().get("logged")));
        assertTrue(push.get().getPushMessageManager().isPushEnabled());
        await(() -> URApplication.Companion.getFwInitialized().getValue());
    }
}
