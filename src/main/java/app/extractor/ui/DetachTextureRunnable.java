/*
 * Switches the frames screen from the live texture to a single still frame, at most once: if the
 * texture is already claimed it returns, otherwise it claims it, stops the model, hides the
 * texture container and shows one frame.
 */
package app.extractor.ui;

import android.view.TextureView;
import android.view.View;

public class DetachTextureRunnable implements Runnable {
    public final VideoFramesFragment owner;

    public DetachTextureRunnable(VideoFramesFragment owner, TextureView textureView) {
        this.owner = owner;
        this.textureView = textureView;
    }

    public final TextureView textureView;

    @Override
    public void run() {
        if (VideoFramesFragment.isTextureClaimed(owner)) {
            return;
        }
        // The listener is removed first so later surface events no longer reach the fragment.
        textureView.setSurfaceTextureListener(null);
        VideoFramesFragment.setTextureClaimed(owner, true);
        VideoFramesFragment.getModel(owner).stop();
        VideoFramesFragment.getTextureContainer(owner).setVisibility(View.GONE);
        owner.showSingleFrame();
    }
}
