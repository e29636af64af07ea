/*
 * Builds a one-view screen whose only content is a TextView made from the fragment's arguments.
 */
package app.engine;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a name, in the given text colour.
 */
public final class IntroFragment extends Fragment
{
    public static IntroFragment newInstance(int textColor, String name)
    {
        // Values go through the arguments Bundle rather than fields, so the framework can restore
        // them when it recreates the fragment.
        final Bundle args = new Bundle();
        args.putInt("textColor", textColor);
        args.putString("name", name);
        final IntroFragment fragment = new IntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The TextView is the whole view, so RunApp finds it as the first child of the content
        // view.
        final TextView text = new TextView(getActivity());
        text.setText(getArguments().getString("name"));
        text.setTextColor(getArguments().getInt("textColor"));
        return text;
    }
}
