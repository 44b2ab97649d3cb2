/*
 * Shows one tutorial page by inflating a layout with an image and two texts and filling them from
 * resource ids passed in the fragment's arguments under the three keys below. The arguments must
 * be set before the view is created, and each value is read as an int resource id.
 */
package com.dalvono.merlin.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvono.merlin.library.R;

public class TutorialFragment extends Fragment
{
	public static final String DRAWABLE_ARG_OBJECT = "drawable";
	public static final String TITLE_STRING_ARG_OBJECT = "title";
	public static final String DESC_STRING_ARG_OBJECT = "description";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The last two arguments ensure LayoutParams are inflated
		View rootView = inflater.inflate(R.layout.tutorial_page, container, false);
		ImageView tutorialImage = (ImageView)rootView.findViewById(R.id.tutorialImage);
		
		TextView titleTutorialText = (TextView)rootView.findViewById(R.id.titleTutorialText);
		TextView descTutorialText = (TextView)rootView.findViewById(R.id.descTutorialText);
		
		// Assumes arguments were set; all three ids are read from this one Bundle.
		Bundle args = getArguments();
		// The drawable goes in as the background, not the image source.
		tutorialImage.setBackgroundResource(args.getInt(DRAWABLE_ARG_OBJECT));
		titleTutorialText.setText(args.getInt(TITLE_STRING_ARG_OBJECT));
		descTutorialText.setText(args.getInt(DESC_STRING_ARG_OBJECT));
		
		return rootView;
	}
}
