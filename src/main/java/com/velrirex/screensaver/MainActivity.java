/*
 * Starts MainService with the action "main" and closes itself straight away, so launching the app
 * opens no screen of its own.
 */
package com.velrirex.screensaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrirex.screensaver.service.MainService;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("main");
        startService(intent);
        finish();
    }
}
