/*
 * Forwards each resume and pause to MceSdk after the required super call, so the SDK sees every
 * foreground change of this activity.
 */
package com.ibm.mce.sdk.example;

import android.app.Activity;

import com.ibm.mce.sdk.api.MceSdk;

/**
 * The example host app's activity: reports its resume and pause to the SDK.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        MceSdk.handleOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MceSdk.handleOnPause(this);
    }
}
