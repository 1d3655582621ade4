/*
 * Stand-in for the ad SDK's listener (the ad service is not rebuilt here): the three callbacks that
 * the app overrides.
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener {
	public abstract void onReceiveAd();

	public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode);

	public abstract void onOpenUrl();
}
