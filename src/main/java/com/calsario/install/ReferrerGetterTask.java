package com.calsario.install;

import com.aly.analysis.core.AnalysisManager;
import com.aly.analysis.request.RequestCallback;
import com.calsario.channel.HttpSender;

/**
 * PromotionTracker's install report: sends the install request to the stats server on the analysis
 * SDK's background thread and hands the reply body and the HTTP status to the callback.
 */
public class ReferrerGetterTask {

	private volatile boolean mRunning;
	private RequestCallback mCallback;

	public void setCallback(RequestCallback callback) {
		mCallback = callback;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void start() {
		mRunning = true;
		// on the analysis SDK's thread, after the init work that stores the promotion key
		AnalysisManager.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				int[] status = new int[1];
				String result = HttpSender.sendAppsflyer(AnalysisManager.getInstance().getContext(), status);
				// still running while the callback stores the result, so no second report starts
				mCallback.onResult(result, status[0]);
				mRunning = false;
			}
		});
	}
}
