package com.dalvono.merlin.library;

import android.app.Application;
import android.graphics.Typeface;

import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.trend.TrendProvider;

/**
 * The application: loads the app's typefaces and gives the database and the trend provider
 * their context before any other part runs.
 */
public class MerlinApplication extends Application {

    public Typeface FRUTIGER_LIGHT;
    public Typeface FRUTIGER_OTS;

    @Override
    public void onCreate() {
        super.onCreate();

        FRUTIGER_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/FrutigerLight.ttf");
        FRUTIGER_OTS = Typeface.createFromAsset(getAssets(), "fonts/FrutigerOTS.ttf");

        // Every later caller passes null: the first call keeps this context.
        DatabaseHelper.getInstance(this);
        TrendProvider.getInstance().setContext(this);
    }
}
