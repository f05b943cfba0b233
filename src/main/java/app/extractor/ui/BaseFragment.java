package app.extractor.ui;

/**
 * Base for screens. setBackFragment and navigateBack do nothing unless overridden.
 */
public class BaseFragment extends androidx.fragment.app.Fragment {

    public void setBackFragment(String fragmentTag) {}

    public String getBackFragment() {
        // Null is the fallback when no BACK_FRAGMENT entry exists.
        return getArguments().getString("BACK_FRAGMENT", null);
    }

    public void navigateBack() {}

    /**
     * Called on the screen being left, before the next one replaces it.
     */
    public void onNavigateAway(String fragmentTag) {}

}
