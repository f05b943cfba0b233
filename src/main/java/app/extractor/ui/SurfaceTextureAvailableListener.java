/*
 * Once the texture's surface exists, wraps it in a Surface, hands it to the fragment and starts
 * preparing and loading; size changes, updates and destruction are ignored.
 */
package app.extractor.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

public class SurfaceTextureAvailableListener implements TextureView.SurfaceTextureListener {
    public final VideoFramesFragment owner;

    public SurfaceTextureAvailableListener(VideoFramesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Attached before prepareAndLoad so that the loading finds the surface.
        owner.attachSurface(new Surface(surface));
        VideoFramesFragment.prepareAndLoad(owner);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the TextureView does not release the SurfaceTexture itself;
        // releasing it is left to other code.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
