package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide, Lifecycle lifecycle,
                        RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * <p>Sobreescribe el builder para usar ImageRequestBuilder en vez de RequestBuilder.</p>
     * @inheritDoc
     */
    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> transcodeClass) {
        // Every builder made here is an ImageRequestBuilder, which the casts in load() and in the
        // adapters depend on.
        return new ImageRequestBuilder<>(glide, this, transcodeClass, context);
    }

    /**
     * <p>Crea un builder para Drawable.</p>
     */
    @Override
    public RequestBuilder<Drawable> asDrawable() {
        return as(Drawable.class);
    }

    /**
     * <p>Crea un builder para Bitmap con las opciones de decodificacion de Bitmap.</p>
     */
    @Override
    public RequestBuilder<Bitmap> asBitmap() {
        return super.asBitmap();
    }

    /**
     * <p>Guarda las opciones recibidas como ImageRequestOptions bloqueadas.</p>
     */
    @Override
    public void setRequestOptions(RequestOptions options) {
        // The stored options are always an ImageRequestOptions, other types being wrapped first. In
        // both branches super.setRequestOptions() stores a locked clone, not the argument itself.
        if(options instanceof ImageRequestOptions)
            super.setRequestOptions(options);
        else
            super.setRequestOptions(new ImageRequestOptions().apply(options));
    }

    /**
     * <p>Método load(String) lo definimos para usar ImageRequestBuilder en vez de RequestBuilder.</p>
     */
    public ImageRequestBuilder<Drawable> load(String string) {
        // This cast holds because as(Class) always builds an ImageRequestBuilder and load(String)
        // returns the same builder.
        return (ImageRequestBuilder<Drawable>) asDrawable().load(string);
    }
}
