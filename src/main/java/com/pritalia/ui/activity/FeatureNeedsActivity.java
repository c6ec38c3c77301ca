package com.pritalia.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.URApplication;
import com.pritalia.R;
import com.pritalia.ui.activity.common.URActivity;

/**
 * Shows the feature need named by the "argument_feature" extra ("feature_geolocated_push",
 * "feature_smartpark_newuser"); continue goes on to ContainerActivity with the same data.
 */
public class FeatureNeedsActivity extends URActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_needs);
        // The lexical text of the feature key, else the string resource of that name.
        String feature = getIntent().getStringExtra("argument_feature");
        ((TextView) findViewById(R.id.feature_needs_text)).setText(URApplication.Companion.getInstance().getString(feature));
        findViewById(R.id.feature_needs_continue).setOnClickListener(v -> goOnTo(ContainerActivity.class));
    }

    @Override
    public void onChangeMainFragment(boolean isMain) {
    }
}
