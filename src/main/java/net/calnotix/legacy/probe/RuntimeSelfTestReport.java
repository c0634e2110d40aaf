/*
 * Writes a one-shot JSON summary of runtime checks to runtime-selftest.json in a given directory.
 * It combines four boolean JVM system properties with fields read from a VulkanBridgeResult.
 * Failures are printed to standard error and never thrown, so the caller carries on either way.
 */
package net.calnotix.legacy.probe;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.calnotix.legacy.CalnoTixLegacy;
import net.calnotix.legacy.vulkan.VulkanBridgeResult;

public final class RuntimeSelfTestReport
{
    private RuntimeSelfTestReport()
    {
    }

    /**
     * The directory must already exist, because nothing here creates it; a missing directory ends
     * in the catch block. Any existing file is truncated and replaced.
     */
    public static void write(File directory, VulkanBridgeResult result)
    {
        File file = new File(directory, "runtime-selftest.json");

        String json =
            "{\n" +
            "  \"version\": \"" + escape(CalnoTixLegacy.VERSION) + "\",\n" +
            "  \"minecraftTransformerSeen\": " + property("calnotix.legacy.minecraft.transform.seen") + ",\n" +
            "  \"displayUpdatePatched\": " + property("calnotix.legacy.display.update.patched") + ",\n" +
            "  \"terrainTransformerSeen\": " + property("calnotix.legacy.terrain.transform.seen") + ",\n" +
            "  \"terrainVertexBufferPatched\": " + property("calnotix.legacy.terrain.vertexbuffer.patched") + ",\n" +
            "  \"vulkanInitialized\": " + result.isInitialized() + ",\n" +
            "  \"gpuCommandBufferPassed\": " + result.isCommandBufferTestPassed() + ",\n" +
            "  \"swapchainPresentPassed\": " + result.isSwapchainPresentTestPassed() + ",\n" +
            "  \"device\": \"" + escape(result.getDeviceName()) + "\",\n" +
            "  \"status\": \"" + escape(result.getStatus()) + "\"\n" +
            "}\n";

        FileOutputStream stream = null;

        try
        {
            stream = new FileOutputStream(file);
            stream.write(json.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception exception)
        {
            System.err.println("[Vulcanizator] Could not write runtime self-test report: " + exception);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception exception)
                {
                }
            }
        }
    }

    /**
     * Returns a JSON literal. An unset key becomes null, which keeps "never recorded" apart from
     * false. A set value goes through Boolean.parseBoolean, so "TRUE" gives true and "yes" gives
     * false.
     */
    private static String property(String key)
    {
        String value = System.getProperty(key);
        return value == null ? "null" : Boolean.toString(Boolean.parseBoolean(value));
    }

    /**
     * Escapes only backslash and double quote. A null value becomes an empty string, so a missing
     * device name is written as "".
     */
    private static String escape(String value)
    {
        if (value == null)
        {
            return "";
        }

        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"");
    }
}
