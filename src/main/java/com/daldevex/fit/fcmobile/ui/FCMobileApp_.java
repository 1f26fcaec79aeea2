package com.daldevex.fit.fcmobile.ui;

import android.content.Intent;

import org.androidannotations.api.BackgroundExecutor;

public final class FCMobileApp_
    extends FCMobileApp
{

    private static FCMobileApp INSTANCE_;

    public static FCMobileApp getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        // The instance is set before the base onCreate, so it is available while booting.
        INSTANCE_ = this;
        super.onCreate();
    }

    @Override
    protected void letArchivesLoad(final Intent openAppArchives) {
        // The base waits until the archives are loaded, so it runs off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    FCMobileApp_.super.letArchivesLoad(openAppArchives);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
