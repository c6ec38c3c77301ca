package com.pritalia.ui.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.URApplication;
import com.pritalia.datas.DataManager;
import com.pritalia.injection.component.ApplicationComponent;
import com.pritalia.webservice.service.ServiceProxy;

/**
 * Base of the app's activities: the data manager and the service proxy come from the application
 * graph before the activity is created.
 */
public abstract class URActivity extends AppCompatActivity {

    protected DataManager mDataManager;

    protected ServiceProxy mServiceProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationComponent component = URApplication.Companion.get(this).getComponent();
        mDataManager = component.dataManager();
        mServiceProxy = component.serviceProxy();
        super.onCreate(savedInstanceState);
    }

    public abstract void onChangeMainFragment(boolean isMain);

    /**
     * Goes on to the next screen with this one's launch data and extras, and finishes this one.
     */
    protected void goOnTo(Class<? extends Activity> next) {
        Intent intent = new Intent(this, next);
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
