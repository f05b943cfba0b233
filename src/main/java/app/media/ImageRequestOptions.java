package app.media;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Opciones de peticion de imagen de la aplicacion, las que guarda ImageRequestManager.
public final class ImageRequestOptions extends RequestOptions {

    /**
     * <p>Aplica las opciones recibidas y devuelve estas opciones como ImageRequestOptions.</p>
     */
    @Override
    public ImageRequestOptions apply(BaseRequestOptions<?> options) {
        return (ImageRequestOptions) super.apply(options);
    }
}
