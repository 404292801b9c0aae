package otr.ontrack_parents.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import otr.ontrack_parents.R;

/**
 * One tutorial page showing a single drawable. The drawable id is kept in the arguments, so the
 * page can be recreated by the pager's state adapter.
 */
public class ScreenSlidePageFragment extends Fragment {

    private static final String DRAWABLE_KEY = "DRAWABLE";

    public static ScreenSlidePageFragment newInstance(int drawable) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(DRAWABLE_KEY, drawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        ImageView image = (ImageView) rootView.findViewById(R.id.tutorial_image);
        image.setImageResource(getArguments().getInt(DRAWABLE_KEY));
        return rootView;
    }
}
