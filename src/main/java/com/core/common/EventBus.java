/*
 * Keeps a process-wide registry of listeners, held through weak references and keyed by int event
 * type, and delivers events by handing a notifying Runnable to SdkEnv.post. Each distinct listener
 * object gets one WeakReference in listeners, and that same reference object is stored in every
 * per-type list it joins. While any posted dispatch has not finished (working > 0), register and
 * unregister calls are queued instead of being applied. The queue is drained under LOCK at the
 * start of the next requireEvent or sendEvent.
 */
package com.core.common;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class EventBus {

	/**
	 * Receives the type it was registered for plus the exact varargs array the sender passed.
	 */
	public interface EventListener {
		void onReceiveEvent(int eventType, Object... parameters);
	}

	/**
	 * Shared instance returned by bus(); the implicit public constructor still allows separate
	 * buses.
	 */
	private static final EventBus DEFAULT_EVENT_BUS = new EventBus();
	/**
	 * Entries are the same WeakReference objects held in listeners, so identity checks and
	 * clearing work across both collections.
	 */
	private final SparseArray<ArrayList<WeakReference<EventListener>>> eventMaps = new SparseArray<ArrayList<WeakReference<EventListener>>>();
	private final ArrayList<WeakReference<EventListener>> listeners = new ArrayList<WeakReference<EventListener>>();
	// (Un)registrations made while an event is being dispatched, applied before the next dispatch
	private final Queue<Runnable> pendingActions = new LinkedList<Runnable>();
	private final Object LOCK = new Object();
	/**
	 * Number of dispatches posted by sendEvent whose Runnable has not yet reached its decrement;
	 * guarded by LOCK.
	 */
	private int working = 0;

	public static EventBus bus() {
		return DEFAULT_EVENT_BUS;
	}

	/**
	 * Drains queued registrations first so the answer includes changes made during earlier
	 * dispatches.
	 */
	public boolean requireEvent(int eventType) {
		synchronized (LOCK) {
			if (pendingActions.size() > 0) {
				while (true) {
					Runnable action = pendingActions.poll();
					if (action != null) {
						// Actions run in the order they were queued, so a register followed by an
						// unregister of the same listener ends unregistered.
						action.run();
					} else {
						break;
					}
				}
			}

			ArrayList<WeakReference<EventListener>> eventListeners = eventMaps
					.get(eventType);
			return eventListeners != null && eventListeners.size() > 0;
		}
	}

	/**
	 * The parameters array is captured by the posted Runnable and passed unchanged to every
	 * listener.
	 */
	public void sendEvent(final int eventType, final Object... parameters) {
		synchronized (LOCK) {
			if (pendingActions.size() > 0) {
				while (true) {
					Runnable action = pendingActions.poll();
					if (action != null) {
						action.run();
					} else {
						break;
					}
				}
			}
			// Stays above zero until every posted run finishes, so (un)registrations meanwhile are
			// queued rather than changing the lists being iterated.
			working++;
			SdkEnv.post(new Runnable() {
				@Override
				public void run() {
					ArrayList<WeakReference<EventListener>> eventListeners = eventMaps
							.get(eventType);
					if (eventListeners != null) {
						// Walking backwards lets a cleared entry at index i be removed without
						// shifting entries not yet visited; later registrations are notified
						// first.
						for (int i = eventListeners.size() - 1; i >= 0; i--) {
							WeakReference<EventListener> eventListenerRef = eventListeners
									.get(i);
							EventListener eventListener = eventListenerRef
									.get();
							if (eventListener != null) {
								// Both Exception and Error are caught so one failing listener
								// neither stops the rest nor skips the working decrement below.
								try {
									eventListener.onReceiveEvent(eventType,
											parameters);
								} catch (Exception error) {
									error.printStackTrace();
								} catch (Error error) {
									error.printStackTrace();
								}
							} else {
								// Collected listeners are pruned lazily here, when an event of
								// their type is sent.
								eventListeners.remove(eventListenerRef);
							}
						}
					}
					synchronized (LOCK) {
						// Once this reaches zero, later register and unregister calls apply
						// immediately again.
						working--;
					}
				}
			});
		}
	}

	/**
	 * The weak reference is taken now; if the listener is collected before a queued action runs,
	 * that action does nothing.
	 */
	public void register(EventListener eventListener, final int... eventTypes) {
		synchronized (LOCK) {
			final WeakReference<EventListener> listenerWeakReference = new WeakReference<EventListener>(
					eventListener);
			if (working > 0) {
				pendingActions.add(new Runnable() {
					@Override
					public void run() {
						addPendingEventListeners(listenerWeakReference,
								eventTypes);
					}
				});
			} else {
				addPendingEventListeners(listenerWeakReference, eventTypes);
			}
		}
	}

	/**
	 * Reuses any existing reference for the same object, so registering A for type 1 and later
	 * type 2 leaves one reference, shared by both lists. The contains check makes a repeated type
	 * a no-op. An empty eventTypes only adds the listener to listeners.
	 */
	private void addPendingEventListeners(
			WeakReference<EventListener> listenerWeakReference,
			int... eventTypes) {
		EventListener eventListener = listenerWeakReference.get();
		if (eventListener != null) {
			WeakReference<EventListener> listener = null;
			for (WeakReference<EventListener> listenerReference : listeners) {
				if (listenerReference.get() == eventListener) {
					listener = listenerReference;
				}
			}
			if (listener == null) {
				listener = listenerWeakReference;
				listeners.add(listener);
			}
			for (int eventType : eventTypes) {
				ArrayList<WeakReference<EventListener>> eventListeners = eventMaps
						.get(eventType);
				if (eventListeners == null) {
					eventListeners = new ArrayList<WeakReference<EventListener>>();
					eventMaps.put(eventType, eventListeners);
				}
				if (!eventListeners.contains(listener)) {
					eventListeners.add(listener);
				}
			}
		}
	}

	/**
	 * Removes only the given types; the listener's entry in listeners stays.
	 */
	public void unregister(EventListener eventListener, final int... eventTypes) {
		synchronized (LOCK) {
			final WeakReference<EventListener> listenerWeakReference = new WeakReference<EventListener>(
					eventListener);
			if (working > 0) {
				pendingActions.add(new Runnable() {
					@Override
					public void run() {
						unregisterPendingEventListener(listenerWeakReference,
								eventTypes);
					}
				});
			} else {
				unregisterPendingEventListener(listenerWeakReference, eventTypes);
			}
		}
	}

	private void unregisterPendingEventListener(
			WeakReference<EventListener> listenerWeakReference,
			int... eventTypes) {
		EventListener eventListener = listenerWeakReference.get();
		if (eventListener != null) {
			for (int eventType : eventTypes) {
				ArrayList<WeakReference<EventListener>> eventListeners = eventMaps
						.get(eventType);
				if (eventListeners != null) {
					for (WeakReference<EventListener> listener : eventListeners) {
						if (listener.get() == eventListener) {
							eventListeners.remove(listener);
							// Breaking right after the removal stops the for-each before it can
							// touch the modified list again.
							break;
						}
					}
					// Empty lists are dropped so requireEvent reports false for that type.
					if (eventListeners.size() == 0) {
						eventMaps.remove(eventType);
					}
				}
			}
		}
	}

	public void unregister(EventListener eventListener) {
		synchronized (LOCK) {
			final WeakReference<EventListener> listenerWeakReference = new WeakReference<EventListener>(
					eventListener);
			if (working > 0) {
				pendingActions.add(new Runnable() {
					@Override
					public void run() {
						removePendingEventListener(listenerWeakReference);
					}
				});
			} else {
				removePendingEventListener(listenerWeakReference);
			}
		}
	}

	private void removePendingEventListener(
			WeakReference<EventListener> listenerWeakReference) {
		EventListener eventListener = listenerWeakReference.get();
		if (eventListener != null) {
			// After clearing, the shared reference stays in the per-type lists until a dispatch of
			// that type prunes it.
			for (WeakReference<EventListener> listener : listeners) {
				if (listener.get() == eventListener) {
					// The same reference is shared by the per-event lists, so clearing it drops it there too
					listener.clear();
					listeners.remove(listener);
					break;
				}
			}
		}
	}
}
