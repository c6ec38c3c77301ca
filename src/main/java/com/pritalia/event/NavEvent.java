/*
 * Holds bus events; GoServiceDetailsEvent carries a Bundle that subscribers read, as
 * ContainerActivity does with its "id" string.
 */
package com.pritalia.event;

import android.os.Bundle;

/**
 * Navigation requests posted on the event bus.
 */
public class NavEvent {

    public static class GoServiceDetailsEvent {

        private final Bundle bundle;

        public GoServiceDetailsEvent(Bundle bundle) {
            this.bundle = bundle;
        }

        public Bundle getBundle() {
            return bundle;
        }
    }
}
