/*
 * Opens the privacy policy page in the user's primary language, passed as the hl query value.
 */
package app.extractor.ui;

import android.os.Build;
import android.view.View;

import com.pellania.pictureextractor.MainActivity;

public class PolicyClickListener implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * The fragment argument is not kept.
     */
    public PolicyClickListener(HelpFragment fragment, MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String language;
        // From Android N the first entry of the locale list is used; older versions read the
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = activity.getResources().getConfiguration().locale.getLanguage();
        }
        activity.openUrl("http://www.policy-host.example/policies/picture_extractor.php?hl=" + language);
    }
}
