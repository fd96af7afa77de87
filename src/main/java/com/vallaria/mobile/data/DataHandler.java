package com.vallaria.mobile.data;

import com.vallaria.mobile.IApplication;

/**
 * Base class for all application data handlers.
 */
public abstract class DataHandler {

    protected IApplication app;

    protected ApplicationData appData;

    /**
     * Constructor takes an IApplication and keeps references to it and its appData.
     */
    public DataHandler(IApplication app) {
        if (app == null) {
            throw new IllegalArgumentException("app is null");
        }
        this.app = app;
        this.appData = app.getData();
    }
}
