package mylib.app;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus: notifyEvent, from any thread, calls on the main thread the method named like the
 * event on every handler registered for it. The events are those that the app's handler class
 * (AndroidApp.getEventHandlerClass) lists in getEventClass.
 */
public class EventHandler {
	private static Map<Enum<?>, List<EventHandler>> sHandlers;

	protected List<Class<? extends Enum<?>>> getEventClass() {
		return new ArrayList<Class<? extends Enum<?>>>();
	}

	private static synchronized Map<Enum<?>, List<EventHandler>> handlers() {
		if (sHandlers == null) {
			sHandlers = new HashMap<Enum<?>, List<EventHandler>>();
			try {
				EventHandler h = AndroidApp.sInst.getEventHandlerClass().newInstance();
				for (Class<? extends Enum<?>> c : h.getEventClass()) {
					for (Enum<?> e : c.getEnumConstants()) {
						sHandlers.put(e, new ArrayList<EventHandler>());
					}
				}
			} catch (Exception e) {
				MyLog.LOGE(e);
			}
		}
		return sHandlers;
	}

	public static synchronized void addEventHandler(Enum<?>[] events, EventHandler handler) {
		for (Enum<?> e : events) {
			List<EventHandler> list = handlers().get(e);
			if (list != null) {
				list.add(handler);
			}
		}
	}

	public static synchronized void removeEventHandler(Enum<?>[] events, EventHandler handler) {
		for (Enum<?> e : events) {
			List<EventHandler> list = handlers().get(e);
			if (list != null) {
				list.remove(handler);
			}
		}
	}

	public static void notifyEvent(final Enum<?> event, final Object... args) {
		AndroidApp.sHandler.post(new Runnable() {
			@Override
			public void run() {
				List<EventHandler> list;
				synchronized (EventHandler.class) {
					list = handlers().get(event);
					if (list == null) {
						return;
					}
					list = new ArrayList<EventHandler>(list);
				}
				for (EventHandler h : list) {
					try {
						// looked up on the app's public handler class, so that overrides in
						// anonymous subclasses are reached through it
						for (Method m : AndroidApp.sInst.getEventHandlerClass().getMethods()) {
							if (m.getName().equals(event.name()) && m.getParameterTypes().length == args.length) {
								m.invoke(h, args);
								break;
							}
						}
					} catch (Exception e) {
						MyLog.LOGE(e);
					}
				}
			}
		});
	}
}
