package com.daldaro.smartaccess;

import model.app_config.AppConfig;

/**
 * Holds the application configuration the tabs were built with; null for visitors.
 */
public class AppConfigHolder {

    private static AppConfigHolder instance;

    private AppConfig appConfig;

    private AppConfigHolder() {
    }

    public static AppConfigHolder getInstance() {
        if (instance == null) {
            instance = new AppConfigHolder();
        }
        return instance;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }
}
