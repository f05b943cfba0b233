package app.media;

import android.content.Context;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;

// Constructor de peticiones de imagen que aplica ImageRequestOptions como opciones.
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    public ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context){
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Hace un cast de clone() a ImageRequestBuilder.
     * @return Una copia de esta clase
     */
    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // The copy comes from the superclass's clone() and is narrowed to this subclass, so
        // callers chaining on it keep these methods.
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * <p>Asigna las opciones de transicion de la peticion.</p>
     */
    public ImageRequestBuilder<TranscodeType> transition(
            TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        Preconditions.checkNotNull(transitionOptions, "Argument must not be null");
        super.transition(transitionOptions);
        return this;
    }

    /**
     * <p>Agrega el placeholder a las opciones de la peticion.</p>
     */
    public ImageRequestBuilder<TranscodeType> placeholder(int resourceId) {
        // The builder holds its own options, so the placeholder is set on it directly.
        super.placeholder(resourceId);
        return this;
    }

    /**
     * <p>Asigna el modelo a cargar.</p>
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    /**
     * <p>Asigna el modelo a cargar.</p>
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(String model){
        super.load(model);
        return this;
    }

    /**
     * <p>Aplica las opciones recibidas sobre las opciones actuales de la peticion.</p>
     */
    @Override
    public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Null options are rejected before they are merged into this builder's options.
        Preconditions.checkNotNull(requestOptions, "Argument must not be null");
        super.apply(requestOptions);
        return this;
    }

}
