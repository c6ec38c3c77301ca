/*
 * Base for the app's fragments. On attach it takes the data manager and the service proxy from the
 * application component. It inflates the layout that getMainLayoutId() names, then calls the
 * afterSetContentView() hook once the view exists. It also offers lexical strings by key, a loader
 * shown over the activity's content, and posting of work to the UI thread.
 */
package com.pritalia.ui.fragment.common;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.URApplication;
import com.pritalia.datas.DataManager;
import com.pritalia.injection.component.ApplicationComponent;
import com.pritalia.webservice.service.ServiceProxy;

/**
 * Base of the app's fragments: inflates getMainLayoutId(), then calls afterSetContentView() once
 * the view exists. Lexical strings come from the application.
 */
public abstract class URFragment extends Fragment {

    protected DataManager mDataManager;

    protected ServiceProxy mServiceProxy;

    private View mainLayout;

    private View loader;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This runs on attach, so both services are set before onCreateView or any hook can use
        // them.
        ApplicationComponent component = URApplication.Companion.get(context).getComponent();
        mDataManager = component.dataManager();
        mServiceProxy = component.serviceProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds the returned view to the
        // container itself.
        mainLayout = inflater.inflate(getMainLayoutId(), container, false);
        return mainLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses can look up views through getMainLayout() here, because the inflated layout
        // is already stored.
        afterSetContentView();
    }

    protected View getMainLayout() {
        return mainLayout;
    }

    public abstract int getMainLayoutId();

    protected void afterSetContentView() {
    }

    /**
     * Lexical string of the key, with the resource of the same name as fallback.
     */
    public String getString(String key, Object... args) {
        // This overload takes a String key, so it sits beside Fragment's getString(int) and does
        // not replace it.
        return URApplication.Companion.getInstance().getString(key, args);
    }

    /**
     * Shows a progress indicator over the activity's content until removeLoader().
     */
    public void showLoader() {
        // The null check keeps to a single loader, so repeated calls add no extra spinners.
        if (loader == null) {
            loader = new ProgressBar(requireContext());
            ViewGroup content = requireActivity().findViewById(android.R.id.content);
            // android.R.id.content is a FrameLayout, so FrameLayout params with CENTER gravity put
            // the spinner in the middle of the screen.
            content.addView(loader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void removeLoader() {
        if (loader != null) {
            ((ViewGroup) loader.getParent()).removeView(loader);
            // Clearing the field lets the next showLoader() create and add a new spinner.
            loader = null;
        }
    }

    public void runOnUiThread(Runnable runnable) {
        requireActivity().runOnUiThread(runnable);
    }
}
