// Stand-in for Forge's event bus: register takes an object (its instance handlers) or a class (its static handlers);
// post calls every @SubscribeEvent handler whose one parameter accepts the event.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IEventBus {
	private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

	public void register(Object target) {
		final boolean isClass = target instanceof Class;
		final Class<?> type = isClass ? (Class<?>) target : target.getClass();
		for (final Method method : type.getMethods()) {
			if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
					&& Modifier.isStatic(method.getModifiers()) == isClass) {
				handlers.add(new Object[]{isClass ? null : target, method});
			}
		}
	}

	public void post(Event event) {
		for (final Object[] handler : handlers) {
			final Method method = (Method) handler[1];
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.invoke(handler[0], event);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Event handler " + method + " failed", e);
				}
			}
		}
	}
}
