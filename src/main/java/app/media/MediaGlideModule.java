package app.media;

// Modulo de Glide de la aplicacion.
public final class MediaGlideModule extends c.b.a.e.a_2 {
}
