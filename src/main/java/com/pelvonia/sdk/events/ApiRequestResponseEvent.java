/*
 * Carries a successful API response, limited to BaseApiResponse subtypes, to listeners as a task
 * response event.
 */
package com.pelvonia.sdk.events;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.utils.task.TaskResponseEvent;

public final class ApiRequestResponseEvent<T extends BaseApiResponse> extends TaskResponseEvent<T> {

	public ApiRequestResponseEvent(T response) {
		super(response);
	}
	
}
