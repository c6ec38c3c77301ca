/*
 * Small static helpers: one reads a flag from the loaded app configuration, and one renders HTML
 * into a TextView.
 */
package com.pritalia.helper;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.ConfigurationData;

public class Utils {

    /**
     * False while no app configuration is loaded.
     */
    public static boolean isWestfield() {
        ConfigurationData configuration = ProxyClient.INSTANCE.getAppConfiguration();
        // Only the configuration is checked for null; once a configuration exists, getDetails() is
        // expected to be present.
        return configuration != null && configuration.getDetails().isWestfield();
    }

    /**
     * Shows the HTML with clickable links.
     */
    public static void setTextViewHtml(TextView textView, String html, Activity activity) {
        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Without LinkMovementMethod, the link spans from fromHtml would still show, but tapping
        // them would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
