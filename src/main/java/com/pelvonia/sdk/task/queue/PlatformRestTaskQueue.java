/*
 * Runs queued REST tasks against the adapter from PlatformRestClient and reports each outcome to
 * the task's listener through a Handler. executeTask, overridden from TaskQueue, builds the task's
 * service from the adapter and runs it. It then turns success, an API error or a thrown exception
 * into an ApiRequestResponseEvent or an ApiRequestErrorEvent. One shared instance keeps the
 * Context it was first given and also clears open-app metrics from the metric store.
 */
package com.pelvonia.sdk.task.queue;

import android.content.Context;
import android.os.Handler;

import com.pelvonia.sdk.db.agent.MetricDBAgent;
import com.pelvonia.sdk.events.ApiRequestErrorEvent;
import com.pelvonia.sdk.events.ApiRequestResponseEvent;
import com.pelvonia.sdk.exception.GenPushApiException;
import com.pelvonia.sdk.restclient.PlatformRestClient;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;
import com.pelvonia.sdk.utils.task.TaskFinishedListener;
import com.pelvonia.sdk.utils.task.TaskQueue;

import retrofit.RestAdapter;

public final class PlatformRestTaskQueue extends TaskQueue<RestServiceTask, TaskFinishedListener> {
	
	private static PlatformRestTaskQueue instance;
	
	private Context context;
	
	private PlatformRestTaskQueue(Context context) {
		this.context = context;
	}
	
	/**
	 * Created lazily under the class lock; the Context from the first call is kept, and Context
	 * arguments on later calls are ignored.
	 */
	public static synchronized PlatformRestTaskQueue getInstance(Context context) {
		if (instance == null) {
			instance = new PlatformRestTaskQueue(context);
		}
		return instance;
	}

	/**
	 * Forwards to TaskQueue.add unchanged.
	 */
	public void add(RestServiceTask entry, TaskFinishedListener callback) {
		super.add(entry, callback);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void executeTask(RestServiceTask task, 
			final TaskFinishedListener callback, Handler handler) {
		
		// The adapter is fetched for each task, using the stored Context.
		RestAdapter restAdapter = PlatformRestClient.getRestAdapter(context);
		
		ApiRequestResponseEvent responseEvent = null;
		try {
			
			// restAdapter.create builds an implementation of the task's service interface, which
			// the task then calls; the raw result is cast to BaseApiResponse, so each task's
			// response type must extend it.
			BaseApiResponse response = (BaseApiResponse) task.execute(
					   restAdapter.create(task.getServiceClass()));
						
			// A response that is neither successful nor has errors leads to no callback at all.
			if (response.isSuccessful()) {
				responseEvent = new ApiRequestResponseEvent<BaseApiResponse>(response);
				notifySuccess(responseEvent, callback, handler);
			} else if (response.hasErrors()) {		
				// The API's own message becomes the exception text.
				GenPushApiException exception = new GenPushApiException(response.getMessage());
				notifyError(new ApiRequestErrorEvent(exception), callback, handler);
			}
			
		} catch (Exception e) {
			// Any exception from the request or the task, such as a RestException subclass or a
			// failed cast, is wrapped and reported as an error.
			GenPushApiException exception = new GenPushApiException(e);
			notifyError(new ApiRequestErrorEvent(exception), callback, handler);
		}
	}

	private void notifySuccess(final ApiRequestResponseEvent responseEvent, 
			final TaskFinishedListener callback, Handler handler) {
		// A null callback drops the outcome; otherwise onSuccess is posted to run on the Handler's
		// thread rather than being called directly here.
		if (callback != null) {
			handler.post(new Runnable() {
				public void run() {
					callback.onSuccess(responseEvent);
				}
			});
		}
	}

	private void notifyError(final ApiRequestErrorEvent errorEvent, 
			final TaskFinishedListener callback, Handler handler) {
		// Same rule as notifySuccess: nothing happens without a callback, and onError runs through
		// the Handler.
		if (callback != null) {
			handler.post(new Runnable() {
				public void run() {
					callback.onError(errorEvent);
				}
			});
		}
	}
	
	/**
	 * Delegates to the metric store using the queue's stored Context.
	 */
	public void clearTypeOpenAppMetrics(){
		MetricDBAgent.getInstance(context).clearTypeOpenAppMetrics();
	}

}
