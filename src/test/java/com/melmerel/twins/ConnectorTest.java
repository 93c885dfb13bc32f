/*
 * A Robolectric test of AnalyticsConnectorImpl.getInstance. It checks that four threads making the
 * first call together all get one connector, and that a later call with a different app and event
 * bus still returns that same object. It then checks that the measurement instance starts with
 * data collection off, as the first app set it, and that it follows each
 * DataCollectionDefaultChange event published on the first bus.
 */
package com.melmerel.twins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.at;
import com.google.android.gms.measurement.internal.j;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.events.Event;
import com.google.firebase.events.Subscriber;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

	@Test
	public void oneSharedConnectorForwardsDataCollectionChangesOfTheDefaultApp() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// the default app, data collection off by default, and its event bus
		final FirebaseApp app = new FirebaseApp(true, false);
		final Subscriber events = new Subscriber();

		// first calls from several threads at once all get the one connector
		final CountDownLatch go = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		Callable<Object> call = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Each task blocks here so that all four reach getInstance together once the latch
				// opens; without it, one task could finish before the others were submitted, and
				// no race would be exercised.
				go.await();
				return AnalyticsConnectorImpl.getInstance(app, context, events);
			}
		};
		Future<?>[] results = new Future<?>[4];
		for (int i = 0; i < results.length; i++)
			results[i] = pool.submit(call);
		// Releases all four waiting tasks at the same moment.
		go.countDown();
		// The 10-second timeout makes a hang inside getInstance fail the test instead of blocking
		// it.
		Object connector = results[0].get(10, TimeUnit.SECONDS);
		assertNotNull(connector);
		for (Future<?> result : results)
			assertSame(connector, result.get(10, TimeUnit.SECONDS));
		pool.shutdown();
		// Passing a different app and bus shows that the first connector is kept rather than
		// rebuilt, which is why the events below go to the first bus.
		assertSame(connector, AnalyticsConnectorImpl.getInstance(new FirebaseApp(false, true), context, new Subscriber()));

		// the measurement instance starts from the app's setting; changes reaching events are forwarded
		AppMeasurement measurement = at.a(context, j.a(null)).i();
		assertFalse(measurement.isDataCollectionEnabled());
		// Publishing true and then false checks that each change is forwarded, not just the first
		// one.
		events.publish(new Event<DataCollectionDefaultChange>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(true)));
		assertTrue(measurement.isDataCollectionEnabled());
		events.publish(new Event<DataCollectionDefaultChange>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
		assertFalse(measurement.isDataCollectionEnabled());
	}
}
