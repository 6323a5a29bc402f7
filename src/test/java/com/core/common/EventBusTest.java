/*
 * Exercises the shared EventBus under Robolectric: each test registers Recorder or throwing
 * listeners for its own event numbers, sends events, then drains the main looper before asserting,
 * since the tests expect delivery only once the main thread runs its queued work. Recorder turns
 * each delivery into a "type:[params]" string so order and parameters compare as plain lists.
 */
package com.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The default bus outlives each test, so every test uses event types of its own.
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	private static class Recorder implements EventBus.EventListener {
		final ArrayList<String> received = new ArrayList<String>();

		@Override
		public void onReceiveEvent(int eventType, Object... parameters) {
			// For example, sendEvent(101, "x", 1) records "101:[x, 1]", and a send with no
			// parameters records "701:[]".
			received.add(eventType + ":" + Arrays.toString(parameters));
		}
	}

	/**
	 * Each test instance calls bus(), and the tests expect it to hand back the same default bus
	 * every time, which is why no two tests share an event number.
	 */
	private final EventBus bus = EventBus.bus();

	private void runMainLooper() {
		// Runs the tasks already queued on the main looper, so pending deliveries finish before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendEventReachesRegisteredListenersOnTheMainThread() {
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		bus.register(a, 101, 102);
		bus.register(b, 102);
		bus.sendEvent(101, "x", 1);
		bus.sendEvent(102, "y");
		// No listener has 103, so this send should reach nobody.
		bus.sendEvent(103, "z");
		// Nothing has arrived yet, so sendEvent is expected only to queue work, not to call
		// listeners directly.
		assertTrue(a.received.isEmpty());
		runMainLooper();
		assertEquals(Arrays.asList("101:[x, 1]", "102:[y]"), a.received);
		assertEquals(Arrays.asList("102:[y]"), b.received);
	}

	@Test
	public void requireEventTellsWhetherATypeHasListeners() {
		Recorder a = new Recorder();
		bus.register(a, 201);
		assertTrue(bus.requireEvent(201));
		assertFalse(bus.requireEvent(202));
	}

	@Test
	public void unregisterListenerStopsAllItsTypes() {
		Recorder a = new Recorder();
		bus.register(a, 301, 302);
		bus.unregister(a);
		bus.sendEvent(301);
		bus.sendEvent(302);
		runMainLooper();
		assertTrue(a.received.isEmpty());
	}

	@Test
	public void unregisterTypesStopsOnlyThoseTypes() {
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		bus.register(a, 401, 402);
		bus.register(b, 401);
		// Removes a from 401 only; a keeps 402, and b keeps 401.
		bus.unregister(a, 401);
		bus.sendEvent(401, "c");
		bus.sendEvent(402, "d");
		runMainLooper();
		assertEquals(Arrays.asList("402:[d]"), a.received);
		assertEquals(Arrays.asList("401:[c]"), b.received);
		bus.unregister(b, 401);
		assertFalse(bus.requireEvent(401));
	}

	@Test
	public void registerDuringDispatchWaitsForTheNextSend() {
		final Recorder late = new Recorder();
		EventBus.EventListener registering = new EventBus.EventListener() {
			@Override
			public void onReceiveEvent(int eventType, Object... parameters) {
				// This registration happens while 501 is being delivered, after 502 "early" was
				// already sent, so late must not see "early".
				bus.register(late, 502);
			}
		};
		bus.register(registering, 501);
		bus.sendEvent(501);
		bus.sendEvent(502, "early");
		runMainLooper();
		assertTrue(late.received.isEmpty());
		bus.sendEvent(502, "next");
		runMainLooper();
		assertEquals(Arrays.asList("502:[next]"), late.received);
	}

	@Test
	public void registeringTwiceDeliversOnce() {
		Recorder a = new Recorder();
		bus.register(a, 701);
		bus.register(a, 701);
		bus.sendEvent(701);
		runMainLooper();
		// A duplicate registration for the same type must not double the delivery.
		assertEquals(Arrays.asList("701:[]"), a.received);
	}

	@Test
	public void unregisterDuringTheSecondOfTwoSendsWaits() {
		final Recorder a = new Recorder();
		final Recorder b = new Recorder() {
			@Override
			public void onReceiveEvent(int eventType, Object... parameters) {
				super.onReceiveEvent(eventType, parameters);
				// Both sends are queued before either runs; a is still expected to get 802
				// although b removes it during that dispatch.
				bus.unregister(a, 802);
			}
		};
		bus.register(a, 802);
		bus.register(b, 802);
		bus.sendEvent(801);
		bus.sendEvent(802);
		runMainLooper();
		assertEquals(Arrays.asList("802:[]"), a.received);
		assertEquals(Arrays.asList("802:[]"), b.received);
	}

	@Test
	public void throwingListenersDoNotStopTheOthers() {
		Recorder a = new Recorder();
		EventBus.EventListener throwing = new EventBus.EventListener() {
			@Override
			public void onReceiveEvent(int eventType, Object... parameters) {
				throw new IllegalStateException("listener failed");
			}
		};
		EventBus.EventListener failing = new EventBus.EventListener() {
			@Override
			public void onReceiveEvent(int eventType, Object... parameters) {
				throw new AssertionError("listener failed");
			}
		};
		bus.register(a, 601);
		bus.register(throwing, 601);
		// One listener throws a RuntimeException and the other an Error; neither may keep a from
		// recording 601.
		bus.register(failing, 601);
		bus.sendEvent(601, "p");
		runMainLooper();
		assertEquals(Arrays.asList("601:[p]"), a.received);
	}
}
