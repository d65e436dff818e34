/*
 * Callbacks for interstitial ad status, errors, clicks and closing.
 */
package xa.qwe.xz.normal.spot;

/**
 * 插屏广告回调通知接口
 */
public interface SpotListener {

    void onSpotStatus(boolean status);

    void onSpotError(int errorCode);

    void onSpotClick();

    void onSpotClose();

}
