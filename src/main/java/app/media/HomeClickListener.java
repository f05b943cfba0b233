package app.media;

import android.view.View;

import app.extractor.ui.BaseFragment;

import app.util.Helpers;

import com.pellania.pictureextractor.MainActivity;

/**
 * <p>Oculta el teclado si esta visible y vuelve atras desde el fragment actual,
 * o navega al inicio si no hay ninguno.</p>
 */
public class HomeClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public HomeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Set by KeyboardVisibilityListener while the keyboard takes screen space.
        if(activity.keyboardShown) Helpers.hideKeyboard(activity);
        BaseFragment fragment = activity.currentFragment;
        // With no current fragment, navigation falls back to the home destination.
        if(fragment != null) fragment.navigateBack();
        else activity.navigateTo("home", "home");
    }
}
