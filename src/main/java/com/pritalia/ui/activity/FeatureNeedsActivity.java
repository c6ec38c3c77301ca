package com.pritalia.ui.activity;

import android.content.Intent;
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
        findViewById(R.id.feature_needs_continue).setOnClickListener(v -> continueNavigation());
    }

    private void continueNavigation() {
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onChangeMainFragment(boolean isMain) {
    }
}
