package app.media;

import com.pellania.pictureextractor.MainActivity;

import com.google.android.gms.ads.AdListener;

/**
 * <p>Recibe el cierre del anuncio y pide a MainActivity cargar otro.</p>
 */
public class InterstitialAdListener extends AdListener {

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
