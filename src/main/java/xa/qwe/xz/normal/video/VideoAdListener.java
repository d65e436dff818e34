/*
 * Callbacks for video ad readiness, errors, clicks and closing.
 */
package xa.qwe.xz.normal.video;

public interface VideoAdListener {

    void onAdReady();

    void onAdError(int errorCode);

    void onAdClicked();

    void onAdClosed();

}
