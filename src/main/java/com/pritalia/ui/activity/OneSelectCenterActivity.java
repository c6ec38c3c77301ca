package com.pritalia.ui.activity;

import android.os.Bundle;

import com.pritalia.R;
import com.pritalia.ui.activity.common.URActivity;
import com.pritalia.ui.fragment.one.OneGeolocPermissionFragment;

/**
 * Centre selection: hosts OneGeolocPermissionFragment and the lists it opens in
 * one_fragment_container.
 */
public class OneSelectCenterActivity extends URActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_select_center);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.one_fragment_container, new OneGeolocPermissionFragment())
                    .commit();
        }
    }

    /**
     * True when opened from a "change centre" button rather than at first launch.
     */
    public boolean isDisplayFromButton() {
        return getIntent().getBooleanExtra("display_from_button", false);
    }

    @Override
    public void onChangeMainFragment(boolean isMain) {
    }
}
