// Stand-in for Google Mobile Ads (not served by a registry): the state initialising ends in.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
