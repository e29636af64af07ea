package app.engine;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a name, in the colour that look gives.
 */
public final class IntroFragment extends Fragment
{
    public static IntroFragment newInstance(int look, String name)
    {
        final Bundle args = new Bundle();
        args.putInt("look", look);
        args.putString("name", name);
        final IntroFragment fragment = new IntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final TextView text = new TextView(getActivity());
        text.setText(getArguments().getString("name"));
        text.setTextColor(getArguments().getInt("look"));
        return text;
    }
}
