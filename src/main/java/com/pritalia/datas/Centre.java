package com.pritalia.datas;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pritalia.R;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.model.remote.ConfigurationData;

/**
 * The current centre as the loaded app configuration describes it.
 */
public class Centre {

    private static final Centre INSTANCE = new Centre();

    public static Centre getInstance() {
        return INSTANCE;
    }

    /**
     * The configured colour (for example "#AA0000"), else the default centre colour.
     */
    public int getCenterColor(Context context) {
        ConfigurationData configuration = ProxyClient.INSTANCE.getAppConfiguration();
        String color = configuration != null ? configuration.getDetails().getColor() : null;
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {
                // not a colour: the default applies
            }
        }
        return ContextCompat.getColor(context, R.color.center_default);
    }
}
