// Stand-in for Google Mobile Ads (not served by a registry): an ad request, with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
