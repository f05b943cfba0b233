/*
 * Shows the help screen: it inflates the help layout and installs an empty action bar menu. Once
 * the activity exists, it registers itself as the activity's current fragment and sets the help
 * title and back arrow. It then underlines the privacy policy text and makes it open the policy
 * page.
 */
package app.extractor.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pellania.pictureextractor.MainActivity;
import com.pellania.pictureextractor.R;

public class HelpFragment extends BaseFragment {
    /**
     * Back navigation passes the tag from getBackFragment to the main activity.
     */
    @Override
    public void navigateBack() {
        ((MainActivity) getActivity()).navigateToTag(getBackFragment());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_help, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_empty, menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu is enabled before setup so that it is built.
        setHasOptionsMenu(true);
        // The activity can be null here, and then the title setup is skipped; the view is used
        // without a null check.
        View view = getView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.currentFragment = this;
            activity.setTitle(R.string.help);
            activity.setBackArrowIcon();
        }
        TextView privacyPolicy = view.findViewById(R.id.privacy_policy);
        SpannableString privacyPolicySS = new SpannableString(getString(R.string.privacy_policy));
        // The underline covers the whole string, from 0 to its length, with no span flags.
        privacyPolicySS.setSpan(new UnderlineSpan(), 0, privacyPolicySS.length(), 0);
        privacyPolicy.setText(privacyPolicySS);
        privacyPolicy.setOnClickListener(new PolicyClickListener(this, activity));
    }
}
