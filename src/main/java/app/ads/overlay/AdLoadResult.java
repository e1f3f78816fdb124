package app.ads.overlay;

/*
 * AdLoadResult - The result of a pre-loaded ad.
 *
 * AdOverlay checks for one before requesting an ad, but no ad is pre-loaded
 * in this build: it is never produced, so AdOverlay only ever has it null.
 */
final class AdLoadResult {

    String source;    // address the ad was loaded from
    String imageName; // name of the ad image, empty for a text ad
    String text;      // text of a text ad
    byte[] data;      // bytes of the ad image
    private int status; // 0-1 pending, 2 settings loaded, 3 content loaded, 4 failed

    int getStatus() {
        return status;
    }
}
