/*
 * Screens named in analytics events; each constant's name is written into the event text.
 */
package com.pritalia.analytics;

public enum AnalyticsEnum {
    NAME_FIRST_PAGE,
    NAME_SELECT_CENTER
}
