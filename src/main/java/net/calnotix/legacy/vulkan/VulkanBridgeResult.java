/*
 * Holds the immutable outcome of one Vulkan bridge run and serializes it as a small JSON object.
 * The success and failure factories are the only way to build an instance. success fills in device
 * details and marks both initialization and the command-buffer test as passed. failure clears
 * every flag and detail and keeps only a status, an error text and the elapsed time. toJson
 * renders all fields in a fixed order, and write stores that text in a file, creating missing
 * parent directories first.
 */
package net.calnotix.legacy.vulkan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public final class VulkanBridgeResult {
    private final String status;
    private final boolean initialized;
    private final boolean commandBufferTestPassed;
    private final boolean swapchainPresentTestPassed;
    private final String presentationBackend;
    private final String deviceName;
    private final String apiVersion;
    /**
     * On a failure result, vendorId, deviceId and deviceType are 0 and queueFamilyIndex is -1.
     */
    private final int vendorId;
    private final int deviceId;
    private final int deviceType;
    private final int queueFamilyIndex;
    /**
     * Null on success; on failure it holds the thrown type's class name and message joined by ":
     * ".
     */
    private final String error;
    private final long elapsedMilliseconds;

    private VulkanBridgeResult(String status,
                               boolean initialized,
                               boolean commandBufferTestPassed,
                               boolean swapchainPresentTestPassed,
                               String presentationBackend,
                               String deviceName,
                               String apiVersion,
                               int vendorId,
                               int deviceId,
                               int deviceType,
                               int queueFamilyIndex,
                               String error,
                               long elapsedMilliseconds) {
        this.status = status;
        this.initialized = initialized;
        this.commandBufferTestPassed = commandBufferTestPassed;
        this.swapchainPresentTestPassed = swapchainPresentTestPassed;
        this.presentationBackend = presentationBackend;
        this.deviceName = deviceName;
        this.apiVersion = apiVersion;
        this.vendorId = vendorId;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.queueFamilyIndex = queueFamilyIndex;
        this.error = error;
        this.elapsedMilliseconds = elapsedMilliseconds;
    }

    static VulkanBridgeResult success(String deviceName,
                                      String apiVersion,
                                      int vendorId,
                                      int deviceId,
                                      int deviceType,
                                      int queueFamilyIndex,
                                      boolean swapchainPresentTestPassed,
                                      String presentationBackend,
                                      long elapsedMilliseconds) {
        // A passed swapchain present test yields VULKAN_SWAPCHAIN_READY; otherwise the device
        // still counts as ready and the status is VULKAN_DEVICE_READY.
        return new VulkanBridgeResult(
                swapchainPresentTestPassed ? "VULKAN_SWAPCHAIN_READY" : "VULKAN_DEVICE_READY",
                true,
                true,
                swapchainPresentTestPassed,
                presentationBackend,
                deviceName,
                apiVersion,
                vendorId,
                deviceId,
                deviceType,
                queueFamilyIndex,
                null,
                elapsedMilliseconds);
    }

    static VulkanBridgeResult failure(String status, Throwable throwable, long elapsedMilliseconds) {
        // A null throwable leaves error null, while a null message still produces text, for
        // example java.lang.IllegalStateException: null.
        String errorText = throwable == null ? null : throwable.getClass().getName() + ": " + throwable.getMessage();
        return new VulkanBridgeResult(status, false, false, false, null, null, null, 0, 0, 0, -1, errorText, elapsedMilliseconds);
    }

    public String getStatus() { return this.status; }
    public boolean isInitialized() { return this.initialized; }
    public boolean isCommandBufferTestPassed() { return this.commandBufferTestPassed; }
    public boolean isSwapchainPresentTestPassed() { return this.swapchainPresentTestPassed; }
    public String getPresentationBackend() { return this.presentationBackend; }
    public String getDeviceName() { return this.deviceName; }
    public String getError() { return this.error; }

    public void write(File file) throws IOException {
        File parentFile = file.getParentFile();
        // Continues only if the parent exists or can be created. The second isDirectory check
        // accepts a directory that appeared between the first check and a failed mkdirs, such as
        // one made by another process.
        if (parentFile != null && !parentFile.isDirectory() && !parentFile.mkdirs() && !parentFile.isDirectory()) {
            throw new IOException("Could not create " + parentFile.getAbsolutePath());
        }

        // The file is overwritten rather than appended to, and it is encoded as UTF-8 regardless
        // of the platform default.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try {
            writer.write(toJson());
            writer.newLine();
        } finally {
            writer.close();
        }
    }

    public String toJson() {
        StringBuilder builder = new StringBuilder(512);
        // Every field except elapsedMilliseconds is appended with a trailing comma, and
        // elapsedMilliseconds closes the list without one, which keeps the output valid JSON. A
        // new field must go before it, or must take over the last position without a comma.
        builder.append("{\n");
        appendString(builder, "status", this.status, true);
        appendBoolean(builder, "initialized", this.initialized, true);
        appendBoolean(builder, "commandBufferTestPassed", this.commandBufferTestPassed, true);
        appendBoolean(builder, "swapchainPresentTestPassed", this.swapchainPresentTestPassed, true);
        appendString(builder, "presentationBackend", this.presentationBackend, true);
        appendString(builder, "deviceName", this.deviceName, true);
        appendString(builder, "apiVersion", this.apiVersion, true);
        appendNumber(builder, "vendorId", this.vendorId, true);
        appendNumber(builder, "deviceId", this.deviceId, true);
        appendNumber(builder, "deviceType", this.deviceType, true);
        appendNumber(builder, "queueFamilyIndex", this.queueFamilyIndex, true);
        appendString(builder, "error", this.error, true);
        builder.append("  \"elapsedMilliseconds\": ").append(this.elapsedMilliseconds).append('\n');
        builder.append('}');
        return builder.toString();
    }

    /**
     * A null value is written as the JSON literal null, not as a quoted string.
     */
    private static void appendString(StringBuilder builder, String key, String value, boolean comma) {
        builder.append("  \"").append(key).append("\": ");
        if (value == null) {
            builder.append("null");
        } else {
            builder.append('"').append(escape(value)).append('"');
        }
        builder.append(comma ? ",\n" : "\n");
    }

    private static void appendBoolean(StringBuilder builder, String key, boolean value, boolean comma) {
        // StringBuilder renders booleans as true or false, which are already JSON literals.
        builder.append("  \"").append(key).append("\": ").append(value);
        builder.append(comma ? ",\n" : "\n");
    }

    private static void appendNumber(StringBuilder builder, String key, int value, boolean comma) {
        builder.append("  \"").append(key).append("\": ").append(value);
        builder.append(comma ? ",\n" : "\n");
    }

    /**
     * Escapes only backslash, double quote, newline, carriage return and tab. For example, C:\dir
     * becomes C:\\dir, and "x" becomes \"x\".
     */
    private static String escape(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\\': builder.append("\\\\"); break;
                case '"': builder.append("\\\""); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default: builder.append(ch); break;
            }
        }
        return builder.toString();
    }
}
