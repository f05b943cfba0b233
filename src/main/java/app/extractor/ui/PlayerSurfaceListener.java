/*
 * Starts the frames player when its texture surface becomes available, but only if the texture is
 * not yet claimed; other surface events are ignored.
 */
package app.extractor.ui;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class PlayerSurfaceListener implements TextureView.SurfaceTextureListener {
    public final VideoFramesFragment owner;

    public PlayerSurfaceListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The claim flag is set before initPlayer, so DetachTextureRunnable, which checks the same
        // flag, then returns without acting.
        if (!VideoFramesFragment.isTextureClaimed(owner)) {
            VideoFramesFragment.setTextureClaimed(owner, true);
            VideoFramesFragment.initPlayer(owner);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the TextureView does not release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
