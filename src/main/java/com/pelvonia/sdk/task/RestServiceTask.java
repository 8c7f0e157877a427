/*
 * Base for tasks that call a Retrofit interface. getServiceClass reads that interface from the
 * subclass's generic declaration, and mimeTypeOf names the type of files to upload.
 */
package com.pelvonia.sdk.task;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.utils.task.Task;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;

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
		// Climbs past unparameterized classes, so a task that extends another concrete task still
		// finds RestServiceTask's arguments. The first parameterized superclass it meets must name
		// the service as its first argument.
		while (!(type instanceof ParameterizedType)) {
			type = ((Class<?>) type).getGenericSuperclass();
		}
		// The argument must be a concrete class; a type variable there would fail this cast.
		return (Class<S>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}

	/**
	 * The MIME type of a file to upload, told by its name, e.g. image/png for photo.png;
	 * application/octet-stream when the name tells none.
	 */
	protected static String mimeTypeOf(File file) {
		// Only the file name is consulted; the file's contents are never read.
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		return mimeType != null ? mimeType : "application/octet-stream";
	}
}
