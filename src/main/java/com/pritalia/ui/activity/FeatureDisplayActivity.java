/*
 * Decides which screen follows this one at launch. When
 * FeatureNeedHelper.checkGeolocationPushNeeds returns false, it opens FeatureNeedsActivity with a
 * feature argument (notification permission first, otherwise the new-user screen when an itinerary
 * counter equals 1), or else goes on to ContainerActivity; when it returns true it resets the
 * permission counter and goes straight on. Every forward copies the launching intent's data and
 * two extras, then finishes this activity so it is left behind.
 */
package com.pritalia.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pritalia.R;
import com.pritalia.helper.FeatureNeedHelper;
import com.pritalia.ui.activity.common.URActivity;

public class FeatureDisplayActivity extends URActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!FeatureNeedHelper.checkGeolocationPushNeeds(this)){
            if(mDataManager.showNotificationPermission()){
                Intent intent = new Intent(this, FeatureNeedsActivity.class);
                intent.putExtra("argument_feature", "feature_geolocated_push");
                // The welcome flag is read before the counter is incremented below, so it reflects
                // the state at this launch.
                intent.putExtra("notification_first_run", mDataManager.showNotificationWelcome());
                appendMyIntent(intent);
                startActivity(intent);
                finish();
                // Called after finish() so the slide-in animation replaces the default close
                // transition.
                overridePendingTransition(R.anim.slide_in, R.anim.stay);
            }else if(mDataManager.getItineraryStarted() == 1){
                Intent intent = new Intent(this, FeatureNeedsActivity.class);
                intent.putExtra("argument_feature", "feature_smartpark_newuser");
                appendMyIntent(intent);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_in, R.anim.stay);
            }else{
                continueNavigation();
            }
            // Runs after all three branches, so the counter advances on each launch that fails the
            // check.
            mDataManager.incrementNotificationPermission();
        }else{
            mDataManager.resetNotificationPermission();
            continueNavigation();
        }
    }

    @Override
    public void onChangeMainFragment(boolean isMain) {
    }

    public void continueNavigation(){
        Intent intent = new Intent(this, ContainerActivity.class);
        appendMyIntent(intent);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // dans tous les cas, on continue la navigation
        continueNavigation();
    }

    /**
     * Copies the data URI and the "_od" and "openFromNotification" extras only when present, so
     * absent ones are not added as null.
     */
    private void appendMyIntent(Intent intent){
        if(getIntent() != null) {
            if (getIntent().getData() != null) {
                intent.setData(getIntent().getData());
            }
            if(getIntent().hasExtra("_od")){
                intent.putExtra("_od", getIntent().getStringExtra("_od"));
            }
            if(getIntent().hasExtra("openFromNotification")){
                intent.putExtra("openFromNotification", getIntent().getStringExtra("openFromNotification"));
            }
        }
    }
}
