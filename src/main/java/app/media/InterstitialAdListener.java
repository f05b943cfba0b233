package app.media;

import com.pellania.pictureextractor.MainActivity;

import c.c.b.a.a.b_2;

/**
 * <p>Recibe el cierre del anuncio y pide a MainActivity cargar otro.</p>
 */
public class InterstitialAdListener extends b_2 {

    public final MainActivity activity;

    public InterstitialAdListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        // Each close starts loading the next interstitial.
        activity.loadInterstitialAd();
    }
}
