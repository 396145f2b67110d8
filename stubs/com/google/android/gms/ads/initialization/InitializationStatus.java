/*
 * Stand-in for the ad service's start-up status (the service is not served here).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
