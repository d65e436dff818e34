/*
 * Callbacks an implementer receives when a banner ad is shown, clicked or closed.
 */
package xa.qwe.xz.normal.banner;

/**
 * Banner广告回调通知接口
 */
public interface BannerViewListener {

    void onBannerShow();

    void onBannerClick();

    void onBannerClose();
}
