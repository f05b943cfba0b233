package app.media;

// Modulo de Glide de la aplicacion.
public final class MediaGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
