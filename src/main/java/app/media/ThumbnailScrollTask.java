package app.media;

import app.util.BitmapSaver;

import app.extractor.ui.ThumbnailsCallbackB;
import app.extractor.ui.VideoFramesFragment;

import com.pellania.pictureextractor.ThumbnailsView;

public class ThumbnailScrollTask implements Runnable {

    public final ThumbnailsView view;

    public ThumbnailScrollTask(ThumbnailsView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // The check runs and reposts only while isSettled is false.
        if(!ThumbnailsView.isSettled(view)) {
            // settlement is how far the offset moved since the last check, so 510 after 508 gives
            // 2. At or below dpToPx(activity, 4.0F), the scroll counts as stopped.
            int settlement = (int) Math.abs(view.scrollOffset -
                    ThumbnailsView.getSettledOffset(view));
            if(settlement <= BitmapSaver.dpToPx(view.activity, 4.0F)) {
                ThumbnailsView.setSettled(view, true);
                if(view.scrollListener != null) {
                    ThumbnailsCallbackB listener =
                            (ThumbnailsCallbackB)view.scrollListener;
                    VideoFramesFragment.setScrolling(listener.owner, true);
                    VideoFramesFragment.setVisibleView(listener.owner, 0);
                }
            }
            ThumbnailsView.setSettledOffset(view, (int)view.scrollOffset);
            // Vuelve a comprobar si el desplazamiento se detuvo
            view.postDelayed(
                    view.settleRunnable,
                    100
            );
        }
    }
}
