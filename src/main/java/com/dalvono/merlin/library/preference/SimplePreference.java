/*
 * Renders preference titles and summaries as HTML and lets the title wrap. The constructor feeds
 * the current title and summary back through the overridden setters, so markup given in XML
 * attributes is parsed too.
 */
package com.dalvono.merlin.library.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SimplePreference extends Preference {

	public SimplePreference(Context context) {
		this(context, null);
	}

	public SimplePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimplePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setTitle(getTitle());
		setSummary(getSummary());
	}

	@Override
	public void setSummary(CharSequence summary) {
		// toString drops any existing spans, so styling must come from HTML markup in the text
		// itself.
		super.setSummary(summary == null ? null : Html.fromHtml(summary.toString()));
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title == null ? null : Html.fromHtml(title.toString()));
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		@SuppressWarnings("deprecation")
		TextView titleView = view.findViewById(android.R.id.title);

		if (titleView != null) {
			// Lets a long title wrap instead of staying on one line.
			titleView.setSingleLine(false);
		}
	}
}
