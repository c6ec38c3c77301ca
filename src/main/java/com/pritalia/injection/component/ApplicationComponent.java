/*
 * Singleton Dagger graph built from ApplicationModule; it injects the application and gives
 * activities the shared data manager and service proxy.
 */
package com.pritalia.injection.component;

import com.URApplication;
import com.pritalia.datas.DataManager;
import com.pritalia.injection.module.ApplicationModule;
import com.pritalia.webservice.service.ServiceProxy;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = ApplicationModule.class)
public interface ApplicationComponent {

    void inject(URApplication application);

    DataManager dataManager();

    ServiceProxy serviceProxy();
}
