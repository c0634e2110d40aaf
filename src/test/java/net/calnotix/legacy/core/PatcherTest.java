/*
 * Reads the compiled bytes of the nested Fixture class from the test classpath and patches them
 * with ConstantPoolMethodOwnerPatcher or MethodBodyPatcher. The result is defined in a new loader
 * and its methods are invoked. Original, Replacement and Bridge are the targets the patched code
 * must reach, and big() checks that constants survive patching. Both tests also check that a
 * target the class does not contain returns the input array itself.
 */
package net.calnotix.legacy.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** Both patchers on real class files, run by defining the patched class. */
public class PatcherTest {
    /**
     * An internal name with slashes; define() turns it into a binary name with dots.
     */
    private static final String FIXTURE = "net/calnotix/legacy/core/PatcherTest$Fixture";

    /** Holds long and double pool constants, a call to redirect, and a method body to replace. */
    public static class Fixture {
        public long big() {
            // Math.PI * 1.0e9 truncates to 3141592653, so the expected sum is 12345678901 +
            // 3141592653.
            return 12345678901L + (long) (Math.PI * 1.0e9);
        }

        public int callOwner() {
            // The call that the constant-pool patcher retargets. After patching it reaches
            // Replacement.hit, so 3 gives 300.
            return Original.hit(3);
        }

        public void draw(int a, long b, String c, double[] d, double e, float f, boolean g) {
            // Throws so that a body that was not replaced fails the test.
            throw new AssertionError("the body was not replaced");
        }

        public double scale(double value) {
            throw new AssertionError("the body was not replaced");
        }
    }

    public static class Original {
        public static int hit(int value) {
            return value;
        }
    }

    public static class Replacement {
        public static int hit(int value) {
            return value * 100;
        }
    }

    public static class Bridge {
        /**
         * Static, so the test can read the arguments the replaced draw passed. It is never reset
         * between tests.
         */
        static Object[] received;

        public static void draw(int a, long b, String c, double[] d, double e, float f, boolean g) {
            received = new Object[]{a, b, c, d, e, f, g};
        }

        public static double scale(double value) {
            return value * 2;
        }
    }

    @Test
    public void constantPoolPatcherRedirectsOneCallAndLeavesUnmatchedClassesAlone() throws Exception {
        byte[] original = fixtureBytes();
        // No call to some/Owner.hit exists in the class, so the very same array comes back;
        // assertSame checks identity.
        assertSame(original, ConstantPoolMethodOwnerPatcher.patch(original, "some/Owner", "hit", "(I)I", "x/Y"));
        byte[] patched = ConstantPoolMethodOwnerPatcher.patch(original,
                "net/calnotix/legacy/core/PatcherTest$Original", "hit", "(I)I", "net/calnotix/legacy/core/PatcherTest$Replacement");
        // Defining the class and invoking its methods makes the JVM load, link and run the patched
        // bytes.
        Object fixture = define(patched).newInstance();
        assertEquals(300, fixture.getClass().getMethod("callOwner").invoke(fixture));
        assertEquals(12345678901L + 3141592653L, fixture.getClass().getMethod("big").invoke(fixture));
    }

    @Test
    public void methodBodyPatcherPassesEveryArgumentToTheBridge() throws Exception {
        byte[] original = fixtureBytes();
        // int, long, String, double[], double, float, boolean. long and double each take two local
        // slots, so forwarding the arguments must track the wide slots.
        String descriptor = "(IJLjava/lang/String;[DDFZ)V";
        MethodBodyPatcher.Result none = MethodBodyPatcher.patch(original,
                new MethodBodyPatcher.Target(new String[]{"render"}, descriptor, "x/Bridge", "draw"));
        assertSame(original, none.bytes);
        assertEquals(0, none.patchedMethods);

        MethodBodyPatcher.Result result = MethodBodyPatcher.patch(original,
                new MethodBodyPatcher.Target(new String[]{"paint", "draw"}, descriptor, "net/calnotix/legacy/core/PatcherTest$Bridge", "draw"),
                new MethodBodyPatcher.Target(new String[]{"scale"}, "(D)D", "net/calnotix/legacy/core/PatcherTest$Bridge", "scale"));
        assertEquals(2, result.patchedMethods);
        Class<?> type = define(result.bytes);
        Object fixture = type.newInstance();
        double[] values = {1.5};
        Method draw = type.getMethod("draw", int.class, long.class, String.class, double[].class, double.class, float.class, boolean.class);
        draw.invoke(fixture, 7, 1L << 40, "text", values, 2.25, 0.5f, true);
        assertArrayEquals(new Object[]{7, 1L << 40, "text", values, 2.25, 0.5f, true}, Bridge.received);
        // A bridge's result is returned by the replaced body.
        assertEquals(3.0, type.getMethod("scale", double.class).invoke(fixture, 1.5));
        // The long and double constants of the untouched method survive the rebuilt pool.
        assertEquals(12345678901L + 3141592653L, type.getMethod("big").invoke(fixture));
    }

    private static byte[] fixtureBytes() throws Exception {
        InputStream in = PatcherTest.class.getResourceAsStream("/" + FIXTURE + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Copies the class file 4096 bytes at a time into memory.
        for (int read; (read = in.read(chunk)) > 0; ) out.write(chunk, 0, read);
        in.close();
        return out.toByteArray();
    }

    /** Defines the patched fixture in its own loader; everything else comes from the test's. */
    private static Class<?> define(final byte[] bytes) throws Exception {
        // The parent is the test's loader, so Original, Replacement and Bridge resolve to the very
        // classes the test reads, such as Bridge.received. A new loader on each call lets the same
        // class name be defined again.
        return new ClassLoader(PatcherTest.class.getClassLoader()) {
            Class<?> fixture() {
                return defineClass(FIXTURE.replace('/', '.'), bytes, 0, bytes.length);
            }
        }.fixture();
    }
}
