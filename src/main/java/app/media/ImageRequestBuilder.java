package app.media;

import android.content.Context;

import b.s.Q;

import c.b.a.e_2;

// Constructor de peticiones de imagen que usa ImageRequestOptions como opciones.
public class ImageRequestBuilder<TranscodeType> extends c.b.a.m<TranscodeType> implements Cloneable {

    public ImageRequestBuilder(e_2 glide, c.b.a.p requestManager, Class<TranscodeType> transcodeClass, Context context){
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Hace un cast de clone_2() a ImageRequestBuilder.
     * @return Una copia de esta clase
     */
    @Override
    public c.b.a.m clone_2() {
        // The copy comes from the superclass's clone_2() and is narrowed to this subclass, so
        // callers chaining on it keep these methods.
        return (ImageRequestBuilder<TranscodeType>) super.clone_2();
    }

    /**
     * Hace un cast de clone_2() a ImageRequestBuilder.
     * @return Una copia de esta clase
     */
    @Override
    public Object clone() {
        // clone() uses the same clone_2() path, so both ways of copying give the same kind of
        // object.
        return (ImageRequestBuilder<TranscodeType>) super.clone_2();
    }

    /**
     * <p>Asigna las opciones de transicion de la peticion.</p>
     */
    public ImageRequestBuilder<TranscodeType> transition(
            c.b.a.q<?, ? super TranscodeType> transitionOptions) {
        Q.a(transitionOptions, "Argument must not be null");
        this.g = transitionOptions;
        this.m = false;
        return this;
    }

    /**
     * <p>Agrega el placeholder a las opciones de la peticion.</p>
     */
    public ImageRequestBuilder<TranscodeType> placeholder(int resourceId) {
        // Options that are already ImageRequestOptions are updated directly; otherwise the current
        // f is wrapped in a new ImageRequestOptions first.
        if(a() instanceof ImageRequestOptions) {
            f = ((ImageRequestOptions)a()).a(resourceId);
        } else {
            f = new ImageRequestOptions().a(f).a(resourceId);
        }
        return this;
    }

    /**
     * <p>Asigna el modelo a cargar.</p>
     */
    @Override
    public c.b.a.m a(Object model) {
        b(model);
        return this;
    }

    /**
     * <p>Asigna el modelo a cargar.</p>
     */
    @Override
    public c.b.a.m a(String model){
        b(model);
        return this;
    }

    /**
     * <p>Aplica las opciones recibidas sobre las opciones actuales de la peticion.</p>
     */
    @Override
    public c.b.a.m a(c.b.a.g.e requestOptions) {
        // Null options are rejected before merging, and the merge result replaces f.
        Q.a(requestOptions, "Argument must not be null");
        f = a().a(requestOptions);
        return this;
    }

}
