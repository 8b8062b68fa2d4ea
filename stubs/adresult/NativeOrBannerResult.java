/*
 * Stand-in for adresult.NativeOrBannerResult, the result type of a private ad-helper library that is not served.
 * The app only names it as a listener parameter type (a native ad or a banner that has loaded); ads never fill
 * here, so one is never made.
 */
package adresult;

public final class NativeOrBannerResult<N, B> {}
