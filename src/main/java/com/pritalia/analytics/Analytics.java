/*
 * Records analytics events as plain strings. Each public method formats an event from its
 * arguments and passes it to track, which appends it to one shared in-memory list and logs it with
 * LOGGER.i. Every caller gets the same static instance.
 */
package com.pritalia.analytics;

import android.content.Context;

import com.pritalia.helper.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's analytics events: logged and kept in memory in the order they happened.
 */
public class Analytics {

    private static final Logger LOGGER = Logger.getLogger(Analytics.class);

    private static final Analytics INSTANCE = new Analytics();

    private final List<String> events = new ArrayList<>();

    /**
     * Returns the one shared instance whatever context is passed.
     */
    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Returns the backing list itself, so it keeps growing as events are tracked.
     */
    public List<String> getEvents() {
        return events;
    }

    public void clickChangeCountry() {
        track("click_change_country");
    }

    public void screenView(AnalyticsEnum screen, String screenName) {
        // For example, screenView(NAME_FIRST_PAGE, "Home") records "screen_view NAME_FIRST_PAGE
        // Home".
        track("screen_view " + screen + " " + screenName);
    }

    public void selectCenter(String centerName) {
        track("select_center " + centerName);
    }

    public void findCenter(AnalyticsEnum screen) {
        track("find_center " + screen);
    }

    /**
     * Synchronized, so concurrent callers append one at a time.
     */
    private synchronized void track(String event) {
        events.add(event);
        LOGGER.i(event);
    }
}
