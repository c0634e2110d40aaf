/*
 * Inspects the running JVM and host without loading native code. It reads system properties,
 * checks class visibility through this class's own loader, and looks for a Vulkan loader library
 * on disk. probe gathers these facts, picks one status string by a fixed priority order, and packs
 * everything into a BootstrapReport together with explanatory notes.
 */
package net.calnotix.legacy.probe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VulkanRuntimeProbe
{
    private VulkanRuntimeProbe()
    {
    }

    public static BootstrapReport probe(File runDirectory)
    {
        final String os = property("os.name", "unknown");
        final String architecture = property("os.arch", "unknown");
        final String javaVersion = property("java.version", "unknown");
        // Locale.ROOT keeps matching stable under locales such as Turkish. There, a default-locale
        // toLowerCase would turn "WINDOWS" into a dotless-i form that no longer contains "win".
        final String loweredOs = os.toLowerCase(Locale.ROOT);

        final boolean jnaPresent = isClassPresent("com.sun.jna.NativeLibrary");
        final boolean lwjgl2Present = isClassPresent("org.lwjgl.Sys");
        final boolean lwjgl3SystemPresent = isClassPresent("org.lwjgl.system.MemoryStack");
        final boolean lwjgl3VulkanPresent = isClassPresent("org.lwjgl.vulkan.VK10");
        final File vulkanLoader = locateVulkanLoader(loweredOs);
        final boolean vulkanPresent = vulkanLoader != null;
        // An unparseable version yields 0, so it is reported as an unsupported runtime instead of
        // throwing.
        final boolean java8Compatible = parseJavaMajor(javaVersion) >= 8;

        final List<String> notes = new ArrayList<String>();
        notes.add("Vulcanizator uses Minecraft 1.12.2's existing JNA dependency to call Vulkan directly.");
        notes.add(
            "A real instance, logical device, GPU command-buffer test and Win32 swapchain present test run during Forge pre-init.");
        notes.add(
            "Minecraft's compatibility framebuffer is captured through a frame-delayed asynchronous OpenGL PBO ring. Alpha 22 delays Vulkan takeover until a real world is stable and defers offscreen terrain graphics until transfer presentation is proven. Opaque, cutout and translucent chunk VBOs use generation-safe packed world-space caches, stable-scene build skipping, atlas/lightmap sampling, GPU camera transforms and indirect draws. Native particles, selection lines, atmosphere and fullscreen graphics composite remain explicit experiments; entities, hand rendering and GUI stay in the compatibility base image.");

        // Three fixed notes always come first. A fourth is added only when LWJGL2 is visible, and
        // its wording depends on whether LWJGL3 is visible too.
        if (lwjgl2Present && lwjgl3SystemPresent)
        {
            notes.add(
                "LWJGL2 and LWJGL3 are visible in one classloader; this is unsafe for the renderer bridge.");
        }
        else if (lwjgl2Present)
        {
            notes.add("LWJGL2 detected, which is expected for Minecraft 1.12.2.");
        }

        final String status;

        // The checks run in priority order and the first failure sets the status. A host missing
        // both the loader and JNA therefore reports VULKAN_LOADER_NOT_FOUND, and the ready status
        // needs every check to pass.
        if (!java8Compatible)
        {
            status = "UNSUPPORTED_JAVA_RUNTIME";
        }
        else if (!vulkanPresent)
        {
            status = "VULKAN_LOADER_NOT_FOUND";
        }
        else if (!jnaPresent)
        {
            status = "VULKAN_LOADER_FOUND_JNA_MISSING";
        }
        else if (lwjgl2Present && lwjgl3SystemPresent)
        {
            status = "LWJGL_CLASSLOADER_CONFLICT";
        }
        else
        {
            status = "VULKAN_LOADER_FOUND_JNA_READY";
        }

        return new BootstrapReport(
            status,
            os,
            architecture,
            javaVersion,
            java8Compatible,
            jnaPresent,
            lwjgl2Present,
            lwjgl3SystemPresent,
            lwjgl3VulkanPresent,
            vulkanPresent,
            vulkanLoader == null ? null : vulkanLoader.getAbsolutePath(),
            notes);
    }

    /**
     * Extracts the major version from a java.version string. Old-style "1.8.0_292" takes the part
     * after "1.", giving 8, and "1.8" also gives 8. Newer "11.0.2" gives 11, and "17-ea" drops the
     * suffix after the dash, giving 17.
     */
    static int parseJavaMajor(String version)
    {
        try
        {
            if (version.startsWith("1."))
            {
                final int end = version.indexOf('.', 2);
                return Integer.parseInt(end < 0 ? version.substring(2) : version.substring(2, end));
            }

            int end = version.indexOf('.');
            String major = end < 0 ? version : version.substring(0, end);
            int dash = major.indexOf('-');

            if (dash >= 0)
            {
                major = major.substring(0, dash);
            }

            return Integer.parseInt(major);
        }
        catch (RuntimeException exception)
        {
            return 0;
        }
    }

    /**
     * Builds an ordered list of candidate paths for the lowercased OS name and returns the first
     * one that exists as a regular file, or null when none does. On Windows the System32 copy
     * under WINDIR is tried before the SDK's Bin copy. Elsewhere, the VULKAN_SDK lib path is tried
     * before the fixed system paths. An unset environment variable just adds no candidate.
     */
    private static File locateVulkanLoader(String os)
    {
        final List<File> candidates = new ArrayList<File>();
        final String sdk = System.getenv("VULKAN_SDK");

        if (os.contains("win"))
        {
            final String windows = System.getenv("WINDIR");

            if (windows != null)
            {
                candidates.add(new File(new File(windows, "System32"), "vulkan-1.dll"));
            }

            if (sdk != null)
            {
                candidates.add(new File(new File(sdk, "Bin"), "vulkan-1.dll"));
            }
        }
        else if (os.contains("mac") || os.contains("darwin"))
        {
            if (sdk != null)
            {
                candidates.add(new File(new File(sdk, "lib"), "libvulkan.1.dylib"));
                candidates.add(new File(new File(sdk, "lib"), "libMoltenVK.dylib"));
            }

            candidates.add(new File("/usr/local/lib/libvulkan.1.dylib"));
            candidates.add(new File("/opt/homebrew/lib/libvulkan.1.dylib"));
            candidates.add(new File("/usr/local/lib/libMoltenVK.dylib"));
            candidates.add(new File("/opt/homebrew/lib/libMoltenVK.dylib"));
        }
        else
        {
            // Any OS name that matches neither the Windows nor the mac checks is searched in the
            // usual x86_64 and aarch64 Linux library directories.
            if (sdk != null)
            {
                candidates.add(new File(new File(sdk, "lib"), "libvulkan.so.1"));
            }

            candidates.add(new File("/lib/x86_64-linux-gnu/libvulkan.so.1"));
            candidates.add(new File("/usr/lib/x86_64-linux-gnu/libvulkan.so.1"));
            candidates.add(new File("/usr/lib64/libvulkan.so.1"));
            candidates.add(new File("/usr/lib/libvulkan.so.1"));
            candidates.add(new File("/lib/aarch64-linux-gnu/libvulkan.so.1"));
            candidates.add(new File("/usr/lib/aarch64-linux-gnu/libvulkan.so.1"));
        }

        for (File candidate : candidates)
        {
            if (candidate.isFile())
            {
                return candidate;
            }
        }

        return null;
    }

    private static boolean isClassPresent(String name)
    {
        try
        {
            // Passing false skips static initializers, so a class that is present runs none of its
            // setup code. Catching Throwable also turns linkage errors from a broken or partial
            // jar into false.
            Class.forName(name, false, VulkanRuntimeProbe.class.getClassLoader());
            return true;
        }
        catch (Throwable throwable)
        {
            return false;
        }
    }

    /**
     * A value that is empty or only whitespace counts as missing, like null, and gets the
     * fallback.
     */
    private static String property(String name, String fallback)
    {
        final String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
