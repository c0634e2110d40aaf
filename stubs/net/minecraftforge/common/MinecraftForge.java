// Stand-in for Forge's MinecraftForge (Minecraft Forge 1.12.2): the event bus alone.
package net.minecraftforge.common;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    /** Calls each registered @SubscribeEvent method whose parameter type matches the event. */
    public static final class EventBus {
        private final List<Object> listeners = new ArrayList<Object>();

        public void register(Object target) {
            // Adding the same object twice calls its handlers twice; Forge ignores a repeat
            // registration.
            listeners.add(target);
        }

        public boolean post(Object event) {
            for (Object listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (Exception exception) {
                            throw new RuntimeException(exception);
                        }
                    }
                }
            }
            // Always false; Forge returns whether the event was cancelled.
            return false;
        }
    }
}
