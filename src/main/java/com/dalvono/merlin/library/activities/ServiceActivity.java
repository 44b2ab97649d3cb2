package com.dalvono.merlin.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvono.harrier.library.classes.DalvonoService;

/**
 * Has no screen: starts DalvonoService, whose onStartCommand starts the connection, then
 * finishes. Started once USB permission is granted, and when a USB device is attached.
 */
public class ServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, DalvonoService.class));
        finish();
    }
}
