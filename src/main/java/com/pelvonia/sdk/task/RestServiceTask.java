package com.pelvonia.sdk.task;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.utils.task.Task;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A Task run with a Retrofit service; the queue creates the service of the first type argument.
 *
 * @param <S> Retrofit interface the task calls
 * @param <R> reply of the call
 */
public abstract class RestServiceTask<S, R extends BaseApiResponse> implements Task<S, R> {

	/**
	 * Read from the subclass's declaration, e.g. MetricServices.PutMetric for
	 * RestServiceTask&lt;MetricServices.PutMetric, MetricResponse&gt;.
	 */
	@SuppressWarnings("unchecked")
	public Class<S> getServiceClass() {
		Type type = getClass().getGenericSuperclass();
		while (!(type instanceof ParameterizedType)) {
			type = ((Class<?>) type).getGenericSuperclass();
		}
		return (Class<S>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}
}
