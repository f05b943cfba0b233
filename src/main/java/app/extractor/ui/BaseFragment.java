package app.extractor.ui;

/**
 * Base for screens. setBackFragment and navigateBack do nothing unless overridden.
 */
public class BaseFragment extends b.k.a.h {

    public void setBackFragment(String fragmentTag) {}

    public String getBackFragment() {
        // Null is the fallback when no BACK_FRAGMENT entry exists.
        return i.getString("BACK_FRAGMENT", null);
    }

    public void navigateBack() {}

}
