// Stand-in for Forge's MinecraftForge: the game event bus.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final List<Method> listeners = new ArrayList<>();

        // subscribes the class's static @SubscribeEvent methods
        public void register(Class<?> subscriber) {
            for (Method method : subscriber.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    listeners.add(method);
                }
            }
            listeners.sort(Comparator.comparing(method -> method.getAnnotation(SubscribeEvent.class).priority()));
        }

        // calls each listener that takes the event, highest priority first, until one cancels it
        public boolean post(Event event) {
            for (Method listener : listeners) {
                // The stub stops at the first cancel, whereas Forge still calls later listeners
                // subscribed with receiveCanceled.
                if (event.isCanceled()) {
                    break;
                }
                if (listener.getParameterTypes()[0].isInstance(event)) {
                    try {
                        listener.invoke(null, event);
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    } catch (InvocationTargetException exception) {
                        throw new RuntimeException(exception.getCause());
                    }
                }
            }
            return event.isCanceled();
        }
    }
}
