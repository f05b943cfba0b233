package app.media;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import app.util.BitmapSaver;

import com.pellania.pictureextractor.MainActivity;

/**
 * <p>Clase para detectar cuando el teclado se abre o se esconde.</p>
 * <p>El estado keyboardShown queda en true mientras el teclado esta visible.</p>
 */
public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainActivity activity;

    public KeyboardVisibilityListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        activity.drawerLayout.getWindowVisibleDisplayFrame(rect);
        // diff is the display height minus the visible frame height. For example, 1920 - 1100 =
        // 820 > 256 sets keyboardShown, while a small gap such as a status bar leaves it false.
        int diff = BitmapSaver.getDisplaySize(activity.getWindowManager().getDefaultDisplay()).y - rect.height();
        activity.keyboardShown = diff > 256;
    }
}
