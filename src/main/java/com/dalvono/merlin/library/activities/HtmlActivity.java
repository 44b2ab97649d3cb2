/*
 * Shows either the about or the support HTML text, with tappable links, chosen by the data string
 * of the launching intent. Any other value, including no data, closes the screen at once. Start
 * and stop are reported to ActivityLifeCycleHandler around the superclass calls.
 */
package com.dalvono.merlin.library.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dalvono.harrier.library.classes.ActivityLifeCycleHandler;
import com.dalvono.merlin.library.R;

public class HtmlActivity extends Activity {
    public static final String ABOUT = "about";
    public static final String SUPPORT = "support";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html);

        TextView mTextView = (TextView) findViewById(R.id.htmlText);
        // Without this movement method, links in the rendered HTML would not respond to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        Resources resources = getResources();

        // Calling equals on the constant lets a null data string fall through to finish.
        if (ABOUT.equals(getIntent().getDataString())) {
            String about = resources.getString(R.string.about_html_string);
            mTextView.setText(Html.fromHtml(about));
        } else if (SUPPORT.equals(getIntent().getDataString())) {
            String support = resources.getString(R.string.support_html_string);
            mTextView.setText(Html.fromHtml(support));
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        // Reported before super.onStart; stop is reported after super.onStop.
        ActivityLifeCycleHandler.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifeCycleHandler.stop();
    }
}
