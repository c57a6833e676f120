/*
 * Starts the SDK once per process from Application.onCreate with example credentials and a session
 * timeout of 1, then registers ExampleReceiver for the SDK's notifier broadcast action.
 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the receiver.
 */
package com.ibm.mce.sdk.example;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.ibm.mce.sdk.api.MceApplication;
import com.ibm.mce.sdk.api.MceSdkConfiguration;

/**
 * The example host app: starts the SDK and listens to its broadcasts.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MceSdkConfiguration configuration = new MceSdkConfiguration("exampleAppKey", "exampleSenderId");
        configuration.setSessionTimeout(1);
        MceApplication.init(this, configuration);
        registerReceiver(new ExampleReceiver(), new IntentFilter("com.ibm.mce.sdk.NOTIFIER"), Context.RECEIVER_NOT_EXPORTED);
    }
}
