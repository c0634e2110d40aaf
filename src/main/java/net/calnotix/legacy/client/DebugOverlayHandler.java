/*
 * Listens for Forge's debug-text overlay event and inserts a label at the top of the right-hand
 * column while the F3 screen is open. It reaches the event's line lists and Minecraft's debug flag
 * only by reflection, trying each member's readable name and then its alternate name. Visibility
 * comes from the game's showDebugInfo field when it can be read, else from known F3 line prefixes.
 * Any throwable sets a static flag shared by all instances, after which the handler does nothing
 * and logs a single warning.
 */
package net.calnotix.legacy.client;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * A minimal F3 label for the compatibility renderer.  It adds the renderer name to the top of the
 * right-hand debug text while the debug overlay is visible, and disables itself after the first failure.
 */
public final class DebugOverlayHandler {

    /**
     * Starts with the section-sign formatting prefix that stripFormatting removes; the duplicate
     * check compares this exact string, prefix included.
     */
    public static final String LABEL = "\u00a7cVulcanizator Renderer";

    /**
     * Static and volatile, so one failure on the render thread stops every instance and is seen by
     * any thread; only resetForTests clears these flags.
     */
    private static volatile boolean disabled;
    private static volatile boolean warned;

    @SubscribeEvent
    public void onDebugText(final RenderGameOverlayEvent.Text event) {
        if (event == null || disabled) {
            return;
        }

        try {
            final List<String> left = resolveLines(event, "getLeft", "left");
            final List<String> right = resolveLines(event, "getRight", "right");
            // The contains check keeps the label from being added twice to the same list; a
            // missing right list means there is nothing to add to.
            if (right == null || right.contains(LABEL) || !isDebugOverlayVisible(left, right)) {
                return;
            }
            right.add(0, LABEL);
        } catch (final Throwable throwable) {
            // Any failure, including an add on a list that rejects changes, disables the handler
            // for the rest of the JVM's life.
            disabled = true;
            warnOnce(throwable);
        }
    }

    private static boolean isDebugOverlayVisible(final List<String> left, final List<String> right) {
        // Null means the flag could not be read; only then is the line-prefix check used.
        final Boolean debugFlag = readMinecraftDebugFlag();
        if (debugFlag != null) {
            return debugFlag;
        }

        // Example: a left line "§eJava: 64bit" strips to "Java: 64bit", which matches, so the
        // overlay counts as visible.
        return containsDebugSignature(left) || containsDebugSignature(right);
    }

    private static boolean containsDebugSignature(final List<String> lines) {
        if (lines == null) {
            return false;
        }
        for (final String line : lines) {
            if (line == null) {
                continue;
            }
            final String plain = stripFormatting(line);
            if (plain.startsWith("Minecraft ")
                || plain.startsWith("Java: ")
                || plain.startsWith("Mem: ")
                || plain.startsWith("Allocated: ")
                || plain.startsWith("CPU: ")
                || plain.startsWith("Display: ")
                || plain.startsWith("C: ")
                || plain.startsWith("E: ")) {
                return true;
            }
        }
        return false;
    }

    private static String stripFormatting(final String text) {
        final StringBuilder stripped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            // Drops the prefix and the code letter after it, so "§cC: 12" becomes "C: 12"; a lone
            // section sign at the very end is kept because no code letter follows it.
            if (ch == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            stripped.append(ch);
        }
        return stripped.toString();
    }

    private static Boolean readMinecraftDebugFlag() {
        try {
            final Method getMinecraft =
                findStaticNoArgMethod(Class.forName("net.minecraft.client.Minecraft"), "getMinecraft", "func_71410_x");
            if (getMinecraft == null) {
                return null;
            }
            getMinecraft.setAccessible(true);
            final Object minecraft = getMinecraft.invoke(null);
            if (minecraft == null) {
                return null;
            }
            final Object settings = readNamedField(minecraft, "gameSettings", "field_71474_y");
            if (settings == null) {
                return null;
            }
            final Object visible = readNamedField(settings, "showDebugInfo", "field_74330_P");
            // Field.get boxes a boolean field into Boolean; any other value gives null, so the
            // caller falls back to the line check.
            return visible instanceof Boolean ? (Boolean) visible : null;
        } catch (final Throwable ignored) {
            // Lookup failures return null rather than propagating, so they never reach
            // onDebugText's catch and never disable the handler.
            return null;
        }
    }

    private static Method findStaticNoArgMethod(final Class<?> owner, final String... names) {
        for (final String name : names) {
            try {
                // getDeclaredMethod looks only at owner itself, not at inherited methods, and
                // names are tried in the order given.
                final Method method = owner.getDeclaredMethod(name);
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0) {
                    return method;
                }
            } catch (final NoSuchMethodException ignored) {
                // Try the next candidate name.
            }
        }
        return null;
    }

    private static Object readNamedField(final Object owner, final String... names) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first field
        // found under any given name, even when its value is null.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (final String name : names) {
                try {
                    final Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (final NoSuchFieldException ignored) {
                    // Try the next candidate name.
                }
            }
        }
        return null;
    }

    private static List<String> resolveLines(
        final Object event,
        final String getterName,
        final String fieldName) throws Exception {
        try {
            // getMethod also finds inherited public getters; a getter that returns something other
            // than a List falls through to the field probe.
            final Method getter = event.getClass().getMethod(getterName);
            final Object value = getter.invoke(event);
            if (value instanceof List<?>) {
                @SuppressWarnings({"rawtypes", "unchecked"}) final List<String> typed = (List) value;
                return typed;
            }
        } catch (final NoSuchMethodException ignored) {
            // Fall back to the field probe below.
        }

        Class<?> type = event.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                final Object value = field.get(event);
                if (value instanceof List<?>) {
                    @SuppressWarnings({"rawtypes", "unchecked"}) final List<String> typed = (List) value;
                    return typed;
                }
                // The first class that declares the field decides: a non-List value returns null
                // without checking superclasses.
                return null;
            } catch (final NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    private static void warnOnce(final Throwable throwable) {
        if (warned) {
            return;
        }
        warned = true;
        // Unwraps InvocationTargetException so the warning names the exception thrown inside the
        // reflected call rather than the wrapper.
        final Throwable cause = throwable instanceof InvocationTargetException
            && ((InvocationTargetException) throwable).getTargetException() != null
            ? ((InvocationTargetException) throwable).getTargetException()
            : throwable;
        final String message = cause.getMessage();
        final String summary = message == null || message.isEmpty()
            ? cause.getClass().getName()
            : cause.getClass().getName() + ": " + message;
        System.err.println("[Vulcanizator] F3 debug label disabled safely; renderer continues (" + summary + ")");
    }

    /**
     * Static flags last for the whole JVM, so tests in this package use this to re-enable the
     * handler between cases.
     */
    static void resetForTests() {
        disabled = false;
        warned = false;
    }

    static boolean isDisabledForTests() {
        return disabled;
    }
}
