/*
 * Holds a list of device metrics; the underscored accessor names match the device_metrics field.
 */
package com.pelvonia.sdk.model;

import java.util.List;

public class Metrics {

	private List<Metric> device_metrics;

	public List<Metric> getDevice_metrics () {
		return device_metrics;
	}

	public void setDevice_metrics(List<Metric> metrics) {
		this.device_metrics = metrics;
	}
}
