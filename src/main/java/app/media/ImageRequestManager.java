package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.b.a.e_2;

public class ImageRequestManager extends c.b.a.p {

    public ImageRequestManager(e_2 glide, c.b.a.d.i lifecycle,
                        c.b.a.d.o treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * <p>Sobreescribe el builder para usar ImageRequestBuilder en vez de m.</p>
     * @inheritDoc
     */
    @Override
    public c.b.a.m a(Class transcodeClass) {
        // Every builder made here is an ImageRequestBuilder, which the casts in load() and in the
        // adapters depend on.
        return new ImageRequestBuilder<>(b, this, transcodeClass, c_4);
    }

    /**
     * <p>Crea un builder para Drawable.</p>
     */
    @Override
    public c.b.a.m b() {
        return a(Drawable.class);
    }

    /**
     * <p>Crea un builder para Bitmap con las opciones de decodificacion de Bitmap.</p>
     */
    @Override
    public c.b.a.m a() {
        return a(Bitmap.class).a(c.b.a.p.a);
    }

    /**
     * <p>Guarda las opciones recibidas como ImageRequestOptions bloqueadas.</p>
     */
    @Override
    public void a(c.b.a.g.e options) {
        // The stored k is always an ImageRequestOptions, with other option types wrapped first. In
        // both branches k comes from clone().a(), not from the argument itself.
        if(options instanceof ImageRequestOptions)
            k = options.clone().a();
        else
            k = new ImageRequestOptions().a(options).clone().a();
    }

    /**
     * <p>Método load(String) lo definimos para usar ImageRequestBuilder en vez de m.</p>
     */
    public ImageRequestBuilder<Drawable> load(String string) {
        // This cast holds because a(Class) always builds an ImageRequestBuilder and a(String)
        // returns the same builder.
        return (ImageRequestBuilder<Drawable>) b().a(string);
    }
}
