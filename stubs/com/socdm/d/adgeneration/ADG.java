/*
 * Stand-in for the ad SDK's banner view (the ad service is not rebuilt here). It shows a plain
 * solid placeholder banner of the chosen frame size and background colour. There is no ad network
 * here, so start() answers its listener with NEED_CONNECTION; stop() cancels that answer.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class ADG extends View {
	public enum AdFrameSize {
		SP(320, 50), TABLET(728, 90);

		final int width;
		final int height;

		AdFrameSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private AdFrameSize adFrameSize = AdFrameSize.SP;
	private String locationId;
	private boolean reloadWithVisibilityChanged;
	private boolean preLoad;
	private boolean fillerRetry;
	private ADGListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable failure = new Runnable() {
		@Override
		public void run() {
			if (listener != null) listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
		}
	};

	public ADG(Context context) {
		super(context);
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public void setAdFrameSize(AdFrameSize adFrameSize) {
		this.adFrameSize = adFrameSize;
		requestLayout();
	}

	public void setAdBackGroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setReloadWithVisibilityChanged(boolean reload) {
		this.reloadWithVisibilityChanged = reload;
	}

	public void setPreLoad(boolean preLoad) {
		this.preLoad = preLoad;
	}

	public void setFillerRetry(boolean fillerRetry) {
		this.fillerRetry = fillerRetry;
	}

	public void setAdListener(ADGListener listener) {
		this.listener = listener;
	}

	public void start() {
		handler.removeCallbacks(failure);
		handler.post(failure);
	}

	public void stop() {
		handler.removeCallbacks(failure);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adFrameSize.width * density), (int) (adFrameSize.height * density));
	}
}
