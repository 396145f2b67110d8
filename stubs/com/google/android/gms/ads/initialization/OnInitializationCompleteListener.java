/*
 * Stand-in for the ad service's start-up callback (the service is not served here).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
