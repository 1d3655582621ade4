/*
 * Ad listener for an ADG view that logs each callback and restarts the same view after a failed
 * load.
 */
package net.garrario.android.pricesearch;

import android.util.Log;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

public class AdRetryListener extends ADGListener {
	private ADG adView;

	public AdRetryListener(ADG adView) {
		this.adView = adView;
	}

	@Override
	public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
		Log.d("PriceSearch", "onFailedToReceiveAd");
		// Exceeded limit and missing connection end without a retry; every other error code calls
		// start again when a view was given.
		switch (errorCode) {
		case EXCEED_LIMIT:
			break;
		case NEED_CONNECTION:
			break;

		default:
			if (adView != null) {
				adView.start();
			}
			break;
		}
	}

	@Override
	public void onOpenUrl() {
		Log.d("PriceSearch", "onOpenUrl");
	}

	@Override
	public void onReceiveAd() {
		Log.d("PriceSearch", "onReceiveAd");
	}
}
