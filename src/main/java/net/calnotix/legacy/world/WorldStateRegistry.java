/*
 * Reads the game client's world and view entity by reflection and turns them into a WorldFrameData
 * on each capture call, publishing it through a volatile field that snapshot returns. capture
 * fetches the client singleton, its world and view entity, reads rain, thunder, sun angle, sky
 * colour, cloud colour and camera rotation, then derives sky gradient, fog and cloud strength. If
 * any of those objects is missing or reflection throws, it publishes DEFAULT with the current time
 * and worldAvailable false. Each lookup helper tries several member names in order and uses the
 * first that yields a value.
 */
package net.calnotix.legacy.world;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class WorldStateRegistry {
    /**
     * Starts at DEFAULT, so snapshot called before the first capture returns non-null data marked
     * unavailable.
     */
    private static volatile WorldFrameData current = WorldFrameData.DEFAULT;
    private static volatile boolean reflectionFailureAnnounced;
    private static final long START_NANOS = System.nanoTime();

    private WorldStateRegistry() {}

    public static WorldFrameData snapshot() {
        return current;
    }

    public static void capture() {
        // Computed outside the try so every fallback still carries the current time; for example
        // 2.5e9 ns elapsed gives 2.5.
        float timeSeconds = (System.nanoTime() - START_NANOS) / 1_000_000_000.0f;

        try {
            // Each lookup tries the deobfuscated name first, then the SRG name.
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = invokeStaticAny(minecraftClass, new String[]{"getMinecraft", "func_71410_x"});
            if (minecraft == null) {
                current = withTime(WorldFrameData.DEFAULT, timeSeconds);
                return;
            }

            Object world = fieldAny(minecraft, new String[]{"world", "field_71441_e"});
            // Names are tried in order and the first non-null value wins, so the player field is
            // used only when no render-view entity is set.
            Object viewEntity = fieldAny(minecraft, new String[]{"renderViewEntity", "field_175622_Z", "player", "field_71439_g"});
            if (world == null || viewEntity == null) {
                current = withTime(WorldFrameData.DEFAULT, timeSeconds);
                return;
            }

            // 1.0f is passed as the method argument. floatMethod returns 0 when no name resolves,
            // which reads as clear weather.
            float rain = clamp(floatMethod(world, new String[]{"getRainStrength", "func_72867_j"}, 1.0f), 0.0f, 1.0f);
            float thunder = clamp(floatMethod(world, new String[]{"getThunderStrength", "func_72819_i"}, 1.0f), 0.0f, 1.0f);
            // Keeps only the fractional part: 1.3 becomes 0.3 and -0.2 becomes 0.8.
            float celestialAngle = wrap01(floatMethod(world, new String[]{"getCelestialAngle", "func_72826_c"}, 1.0f));
            float[] legacySkyColor = vec3Method(world, new String[]{"getSkyColor", "func_72833_a"}, viewEntity, 1.0f, new float[]{0.48f, 0.70f, 0.98f});
            // A null origin means only a one-argument overload can match in vec3Method.
            float[] cloudColor = vec3Method(world, new String[]{"getCloudColour", "func_72824_f"}, null, 1.0f, new float[]{0.82f, 0.86f, 0.92f});

            float yaw = numberField(viewEntity, new String[]{"rotationYaw", "field_70177_z"}, 0.0f);
            float pitch = numberField(viewEntity, new String[]{"rotationPitch", "field_70125_A"}, 0.0f);

            // Range is 0.12 to 1.0. It is 1.0 at angle 0 (noon), and 0.12 from 0.25 (sunset)
            // through 0.75 (sunrise).
            float daylight = 0.12f + 0.88f * Math.max(0.0f, (float) Math.cos(celestialAngle * Math.PI * 2.0));
            // 1.0 in clear weather; full rain and thunder give 1 - 0.32 - 0.25 = 0.43.
            float weatherDim = 1.0f - rain * 0.32f - thunder * 0.25f;
            // At daylight 1 the scale is 1.0 on every channel; at 0.12 it is 0.604 for red and
            // green and 0.630 for blue. The lower clamps keep a small non-zero floor at night.
            float skyTopR = clamp(legacySkyColor[0] * (0.55f + 0.45f * daylight) * weatherDim, 0.015f, 1.0f);
            float skyTopG = clamp(legacySkyColor[1] * (0.55f + 0.45f * daylight) * weatherDim, 0.020f, 1.0f);
            float skyTopB = clamp(legacySkyColor[2] * (0.58f + 0.42f * daylight) * weatherDim, 0.040f, 1.0f);

            // Ranges from 0.2616 at night to 0.42 at noon; green gets 82% and blue 62% of it, so
            // the horizon is lighter than the top.
            float horizonLift = 0.24f + 0.18f * daylight;
            float skyBottomR = clamp(skyTopR + horizonLift, 0.0f, 1.0f);
            float skyBottomG = clamp(skyTopG + horizonLift * 0.82f, 0.0f, 1.0f);
            float skyBottomB = clamp(skyTopB + horizonLift * 0.62f, 0.0f, 1.0f);

            // 0.38 when dry, 0.73 in full rain, pulling fog from the horizon colour toward the
            // cloud colour.
            float fogMix = 0.38f + rain * 0.35f;
            float fogR = clamp(skyBottomR * (1.0f - fogMix) + cloudColor[0] * fogMix, 0.0f, 1.0f);
            float fogG = clamp(skyBottomG * (1.0f - fogMix) + cloudColor[1] * fogMix, 0.0f, 1.0f);
            float fogB = clamp(skyBottomB * (1.0f - fogMix) + cloudColor[2] * fogMix, 0.0f, 1.0f);

            // 0.24 when clear; full rain and thunder give 0.24 + 0.58 + 0.18 = 1.0.
            float cloudStrength = clamp(0.24f + rain * 0.58f + thunder * 0.18f, 0.0f, 1.0f);

            current = new WorldFrameData(
                skyTopR,
                skyTopG,
                skyTopB,
                1.0f,
                skyBottomR,
                skyBottomG,
                skyBottomB,
                1.0f,
                fogR,
                fogG,
                fogB,
                1.0f,
                celestialAngle,
                rain,
                cloudStrength,
                thunder,
                timeSeconds,
                yaw,
                pitch,
                0.0f,
                true
            );
        } catch (Throwable t) {
            // Throwable is caught so that errors such as linkage failures also end in a fallback
            // instead of reaching the render caller.
            current = withTime(WorldFrameData.DEFAULT, timeSeconds);
            // Only the first failure is printed; later ones publish the fallback silently.
            if (!reflectionFailureAnnounced) {
                reflectionFailureAnnounced = true;
                System.err.println("[Vulcanizator] Native atmosphere state reflection fallback: " + t);
            }
        }
    }

    // Copies the data with a new time and marks the world as unavailable.
    private static WorldFrameData withTime(WorldFrameData data, float timeSeconds) {
        return new WorldFrameData(
            data.skyTopR, data.skyTopG, data.skyTopB, data.skyTopA,
            data.skyBottomR, data.skyBottomG, data.skyBottomB, data.skyBottomA,
            data.fogR, data.fogG, data.fogB, data.fogA,
            data.celestialAngle,
            data.rainStrength,
            data.cloudStrength,
            data.thunderStrength,
            timeSeconds,
            data.cameraYaw,
            data.cameraPitch,
            data.snowStrength,
            false
        );
    }

    /**
     * Only a missing method is skipped. Access or invocation errors propagate to the caller.
     */
    public static Object invokeStaticAny(Class<?> type, String[] names) throws Exception {
        // getDeclaredMethod finds only no-argument methods declared on this exact class, not
        // inherited ones, and invoke with null requires the method to be static.
        for (String name : names) {
            try {
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(null);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * A missing field or a field holding null moves on to the next name; reflection access errors
     * are thrown to the caller, where capture's catch handles them.
     */
    public static Object fieldAny(Object target, String[] names) throws Exception {
        Class<?> type = target.getClass();
        for (String name : names) {
            Field field = findField(type, name);
            if (field != null) {
                field.setAccessible(true);
                Object value = field.get(target);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Any error, or a value that is not a Number, falls through to the next name and finally to
     * the fallback. Primitive fields come back boxed, so a float field holding 12.5 returns 12.5.
     */
    public static float numberField(Object target, String[] names, float fallback) {
        try {
            Class<?> type = target.getClass();
            for (String name : names) {
                Field field = findField(type, name);
                if (field != null) {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value instanceof Number) return ((Number) value).floatValue();
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    // Searches the class and its superclasses for a declared field.
    private static Field findField(Class<?> type, String name) {
        // The nearest declaring class wins, so a subclass field shadows a superclass field of the
        // same name. The loop ends when getSuperclass returns null above Object.
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static float floatMethod(Object target, String[] names, float arg) {
        for (String name : names) {
            try {
                // getMethod sees public methods, inherited ones included, taking a single float.
                // Unlike numberField there is no caller fallback: a miss on every name yields 0.
                Method method = target.getClass().getMethod(name, float.class);
                Object value = method.invoke(target, arg);
                if (value instanceof Number) return ((Number) value).floatValue();
            } catch (Throwable ignored) {
            }
        }
        return 0.0f;
    }

    private static float[] vec3Method(Object target, String[] names, Object origin, float partial, float[] fallback) {
        for (String name : names) {
            // Every public overload with the name is tried in the order getMethods returns them;
            // the first non-null result is used.
            for (Method method : target.getClass().getMethods()) {
                if (!name.equals(method.getName())) continue;
                try {
                    Object value;
                    Class<?>[] p = method.getParameterTypes();
                    // Arguments go in the order origin, partial. A type mismatch throws and is
                    // swallowed, so the next overload is tried.
                    if (p.length == 2 && origin != null) {
                        value = method.invoke(target, origin, partial);
                    } else if (p.length == 1) {
                        value = method.invoke(target, partial);
                    } else {
                        continue;
                    }
                    if (value == null) continue;
                    // Each component is read on its own, so a result missing one coordinate gets
                    // only that component from the fallback.
                    return new float[]{
                        numberField(value, new String[]{"x", "xCoord", "field_72450_a"}, fallback[0]),
                        numberField(value, new String[]{"y", "yCoord", "field_72448_b"}, fallback[1]),
                        numberField(value, new String[]{"z", "zCoord", "field_72449_c"}, fallback[2])
                    };
                } catch (Throwable ignored) {
                }
            }
        }
        // Returns the caller's array itself rather than a copy.
        return fallback;
    }

    private static float clamp(float value, float min, float max) {
        // NaN passes through unchanged, because Math.min and Math.max both return NaN for a NaN
        // argument.
        return Math.max(min, Math.min(max, value));
    }

    private static float wrap01(float value) {
        float wrapped = value - (float) Math.floor(value);
        return wrapped < 0.0f ? wrapped + 1.0f : wrapped;
    }
}
