/*
 * Shows the terms and conditions text, with a close control, inside a fragment whose host must be
 * a CreateNoveltyActivity. The host fills in the text through setText, and tapping the close view
 * asks the host to close the fragment.
 */
package otr.ontrack_parents.gui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.CreateNoveltyActivity;

public class TermsAndConditionFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Tag put on the close view so that onClick can tell it apart from any other view that uses
	 * this listener.
	 */
	private final static String CLOSE = "CLOSE";
	
	private TextView tvTermsAndConditions;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// get the views
		View rootView = inflater.inflate(R.layout.fragment_terms_and_conditions, container,
				false);
		
		tvTermsAndConditions = (TextView)rootView.findViewById(R.id.terms_and_conditions);
		TextView tvClose = (TextView)rootView.findViewById(R.id.close);
		
		// set close tags
		tvClose.setTag(CLOSE);
		
		// set listeners
		tvClose.setOnClickListener(this);
		
		// obtain fonts and apply to views
		Typeface tf = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Lato-Regular.ttf");
		tvTermsAndConditions.setTypeface(tf);
		tvClose.setTypeface(tf);
		
		return rootView;
	}

	public void onClick(View v) {
		// The cast requires the hosting activity to be a CreateNoveltyActivity; any other host
		// throws ClassCastException on close.
		if (v.getTag().toString().equals(CLOSE)) {
			((CreateNoveltyActivity)this.getActivity()).closeFragment();
		}
	}

	/**
	 * Must be called after onCreateView, because the text view is assigned only there and is null
	 * before that.
	 */
	public void setText(String text) {
		this.tvTermsAndConditions.setText(text);
	}
}
