/*
 * Checks how PushSetup.init uploads the metrics kept by MetricDBAgent to the local Backend. Stored
 * metrics go as one batch, an app-open metric follows as a form post carrying the last known
 * location, and anything refused stays stored for the next init. store writes metrics straight to
 * the database, and received flattens each metric that arrived into one string, so a whole upload
 * sequence compares with a single assertion.
 */
package com.pelvonia.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelvonia.sdk.db.agent.MetricDBAgent;
import com.pelvonia.sdk.model.Metric;
import com.pelvonia.sdk.model.MetricGeolocation;
import com.pelvonia.sdk.task.queue.PlatformRestTaskQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import standin.Backend;
import standin.Platform;

/**
 * PushSetup.init sends the stored metrics in one batch and an app-open metric with the
 * device's last known location.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

	/**
	 * The category, type, subtype and value of the app-open metric as received formats them.
	 */
	private static final String APP_OPEN = "pelvonia_internal/active_user/app_open/true";

	private Context context;
	private Backend backend;
	private String deviceId;

	@Before
	public void setUpDevice() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		deviceId = TestHost.setUpDevice(context, backend);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Saves one metric dated now under fixed category, subtype and value; null coordinates are
	 * kept and arrive as null.
	 */
	private void store(String type, Double latitude, Double longitude) {
		Metric metric = new Metric();
		metric.setDate(new Date());
		metric.setGeolocation(new MetricGeolocation());
		metric.getGeolocation().setLatitude(latitude);
		metric.getGeolocation().setLongitude(longitude);
		metric.setCategory("shop");
		metric.setType(type);
		metric.setSubtype("sub");
		metric.setValue("1");
		MetricDBAgent.getInstance(context).saveMetric(metric);
	}

	private void setLocation(double latitude, double longitude) {
		// Builds a GPS fix stamped now and hands it to the shadow LocationManager as the current
		// location, which the app-open metric reports.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	/**
	 * Runs PushSetup.init until the platform queue has run every task it got.
	 */
	private void init() throws InterruptedException {
		new PushSetup().init(context);
		awaitQueue();
	}

	private void awaitQueue() throws InterruptedException {
		// An empty platform queue is taken to mean all uploads are done; a metric stored later, as
		// in the no-fix test, needs a wait of its own.
		TestHost.await(() -> PlatformRestTaskQueue.getInstance(context).size() == 0);
	}

	private int stored() {
		// How many metrics remain in the database, counted from the device_metrics list of the
		// retrieved set.
		return MetricDBAgent.getInstance(context).retrieveAllMetrics().getDevice_metrics().size();
	}

	/**
	 * What the platform received: category/type/subtype/value lat,lng batch-or-form, one a metric.
	 */
	private List<String> received() {
		return backend.platform().metrics().stream().map(m -> {
			// Each received metric must carry this app's id, the set-up device id and a date,
			// whatever else differs.
			assertEquals(TestHost.APP_ID + "|" + deviceId + "|true", m.appId + "|" + m.deviceId + "|" + (m.date != null));
			return m.category + "/" + m.type + "/" + m.subtype + "/" + m.value + " " + m.latitude + ","
					+ m.longitude + " " + (m.batch ? "batch" : "form");
		}).collect(Collectors.toList());
	}

	/**
	 * Stored metrics arrive first as a batch in the order saved, the one without coordinates as
	 * null,null. The app-open metric follows as a form post at the simulated fix, and afterwards
	 * the database is empty.
	 */
	@Test
	public void sendsStoredMetricsInOneBatchAndAnAppOpenMetricWithTheLocation() throws Exception {
		store("cart", 40.5, -3.5);
		store("buy", null, null);
		setLocation(41.39, 2.17);

		init();

		assertEquals("[shop/cart/sub/1 40.5,-3.5 batch, shop/buy/sub/1 null,null batch, "
				+ APP_OPEN + " 41.39,2.17 form]", received().toString());
		assertEquals(0, stored());
	}

	@Test
	public void withoutAFixTheAppOpenMetricGoesWithoutCoordinatesAfterTenPolls() throws Exception {
		new PushSetup().init(context);
		// The first poll is immediate, the tenth comes 45 s later.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(44));
		// Idling to 44 s leaves the database empty; one more second reaches the last poll and the
		// app-open metric is stored, so it is saved before it is sent.
		assertEquals(0, stored());
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
		assertEquals(1, stored());
		awaitQueue();

		// It arrives as a form post with null coordinates and is removed once sent.
		assertEquals("[" + APP_OPEN + " null,null form]", received().toString());
		assertEquals(0, stored());
	}

	@Test
	public void refusedMetricsStayStoredForTheNextInit() throws Exception {
		store("cart", 40.5, -3.5);
		setLocation(41.39, 2.17);

		// Refused with an error status, then with a reply listing errors.
		backend.platform().refuseMetrics(500);
		init();
		// The refused batch and the refused app-open metric are both kept: two rows.
		assertEquals(2, stored());
		backend.platform().refuseMetrics(200);
		init();
		// The second refusal keeps the next app-open as well, three rows, and the Backend has
		// recorded nothing.
		assertEquals(3, stored());
		assertEquals(0, received().size());

		// Code 0 ends the refusals: the three kept metrics go as one batch, oldest first, and the
		// fourth app-open goes as a form post, all with the fix, leaving nothing stored.
		backend.platform().refuseMetrics(0);
		init();
		String appOpen = APP_OPEN + " 41.39,2.17 ";
		assertEquals("[shop/cart/sub/1 40.5,-3.5 batch, " + appOpen + "batch, " + appOpen + "batch, "
				+ appOpen + "form]", received().toString());
		assertEquals(0, stored());
	}
}
