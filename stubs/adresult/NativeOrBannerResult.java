/*
 * Stand-in for adresult.NativeOrBannerResult, the result type of a private ad-helper library that is not served.
 * The app only names it as a listener parameter type (a native ad or a banner that has loaded); ads never fill
 * here, so one is never made.
 */
package adresult;

public final class NativeOrBannerResult<N, B> {
    private final N nativeAd;
    private final B banner;

    public NativeOrBannerResult(N nativeAd, B banner) {
        this.nativeAd = nativeAd;
        this.banner = banner;
    }

    public N getNativeAd() { return nativeAd; }

    public B getBanner() { return banner; }
}
