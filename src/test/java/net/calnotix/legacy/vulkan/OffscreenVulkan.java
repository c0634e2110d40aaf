/*
 * Borrows the device JnaVulkanBridge already created by reading the private static context field,
 * and that object's fields, through reflection. It adds its own command pool on the bridge's queue
 * family. Callers record into a one-shot buffer from begin, add transitions, clears and copies,
 * then call submit, which waits for the queue to go idle and frees the buffer. Each sequence
 * therefore finishes before the next starts. Images from image are kept with their memory until
 * close. Staging buffers are released inside upload and read. Every Vulkan struct is built by hand
 * in ReflectiveJna memory at fixed byte offsets.
 */
package net.calnotix.legacy.vulkan;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The device that JnaVulkanBridge brought up, with what a test needs around the pipelines:
 * images, one-time command buffers, layout transitions, uploads and readbacks.
 */
final class OffscreenVulkan {
    /**
     * These values go to Vulkan as format, usage, layout and aspect arguments. The usage and
     * aspect values are bit flags, so callers OR them together, for example USAGE_COLOR |
     * USAGE_TRANSFER_SRC.
     */
    static final int RGBA8 = 37;
    static final int DEPTH32 = 126;
    static final int USAGE_TRANSFER_SRC = 1;
    static final int USAGE_TRANSFER_DST = 2;
    static final int USAGE_SAMPLED = 4;
    static final int USAGE_COLOR = 0x10;
    static final int USAGE_DEPTH = 0x20;
    static final int LAYOUT_UNDEFINED = 0;
    static final int LAYOUT_COLOR = 2;
    static final int LAYOUT_DEPTH = 3;
    static final int LAYOUT_SHADER_READ = 5;
    static final int LAYOUT_TRANSFER_SRC = 6;
    static final int LAYOUT_TRANSFER_DST = 7;
    static final int ASPECT_COLOR = 1;
    static final int ASPECT_DEPTH = 2;

    /**
     * api, physicalDevice and device are visible in the package so the pipelines under test are
     * built on this same device.
     */
    final ReflectiveJna api;
    final Object physicalDevice;
    final Object device;
    private final Object queue;
    private final long commandPool;
    /**
     * Each entry is {image handle, memory handle}, kept so close can destroy both.
     */
    private final List<long[]> images = new ArrayList<long[]>();

    OffscreenVulkan() throws Exception {
        // JnaVulkanBridge.initialize must already have run. If context is still null, the first
        // read throws.
        Field field = JnaVulkanBridge.class.getDeclaredField("context");
        field.setAccessible(true);
        Object context = field.get(null);
        api = (ReflectiveJna) read(context, "api");
        physicalDevice = read(context, "physicalDevice");
        device = read(context, "device");
        queue = read(context, "queue");
        Object poolInfo = api.memory(24L);
        api.setInt(poolInfo, 0L, 39);
        // The pool takes the bridge queue's family index, so its command buffers can be submitted
        // on that queue.
        api.setInt(poolInfo, 20L, (Integer) read(context, "queueFamilyIndex"));
        Object out = api.memory(8L);
        check(api.callInt("vkCreateCommandPool", device, poolInfo, null, out));
        // The call writes the new handle into the 8-byte out block, where it is read back as a
        // long. Every create call below follows the same pattern.
        commandPool = api.getLong(out, 0L);
    }

    private static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void check(int result) {
        if (result != 0) throw new IllegalStateException("VkResult " + result);
    }

    long image(int format, int usage, int width, int height) throws Exception {
        Object info = api.memory(88L);
        api.setInt(info, 0L, 14);
        api.setInt(info, 20L, 1);
        api.setInt(info, 24L, format);
        api.setInt(info, 28L, width);
        api.setInt(info, 32L, height);
        api.setInt(info, 36L, 1);
        api.setInt(info, 40L, 1);
        api.setInt(info, 44L, 1);
        api.setInt(info, 48L, 1);
        api.setInt(info, 56L, usage);
        Object out = api.memory(8L);
        check(api.callInt("vkCreateImage", device, info, null, out));
        // Each image is recorded with its memory right after creation, so close frees both.
        // Callers transition it from LAYOUT_UNDEFINED before first use, as clear, upload and
        // PipelineRenderTest.render do.
        long image = api.getLong(out, 0L);
        images.add(new long[]{image, backWithMemory("Image", image)});
        return image;
    }

    /** Allocates and binds the memory an image or buffer ("Image" or "Buffer") requires. */
    private long backWithMemory(String kind, long handle) throws Exception {
        Object requirements = api.memory(24L);
        // kind builds the function names, so "Image" calls vkGetImageMemoryRequirements and then
        // vkBindImageMemory.
        api.callVoid("vkGet" + kind + "MemoryRequirements", device, handle, requirements);
        // The requirements hold the size at offset 0 and the allowed memory-type bits at offset
        // 16. The memory is bound at offset 0 and stays with the handle until it is freed.
        long memory = allocate(api.getLong(requirements, 0L), api.getInt(requirements, 16L));
        check(api.callInt("vkBind" + kind + "Memory", device, handle, memory, 0L));
        return memory;
    }

    private long allocate(long size, int typeBits) throws Exception {
        Object properties = api.memory(544L);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, properties);
        int type = 0;
        // Host visible and coherent, so a buffer can be read back by mapping it.
        while ((typeBits & (1 << type)) == 0 || (api.getInt(properties, 4L + type * 8L) & 6) != 6) type++;
        Object info = api.memory(32L);
        api.setInt(info, 0L, 5);
        api.setLong(info, 16L, size);
        api.setInt(info, 24L, type);
        Object out = api.memory(8L);
        check(api.callInt("vkAllocateMemory", device, info, null, out));
        return api.getLong(out, 0L);
    }

    Object begin() throws Exception {
        Object info = api.memory(32L);
        api.setInt(info, 0L, 40);
        api.setLong(info, 16L, commandPool);
        api.setInt(info, 28L, 1);
        Object out = api.memory(8L);
        check(api.callInt("vkAllocateCommandBuffers", device, info, out));
        // Command buffers are pointer-sized dispatchable handles, so this one is read as a
        // pointer, not a long like the image and buffer handles.
        Object cmd = api.getPointer(out, 0L);
        Object beginInfo = api.memory(32L);
        api.setInt(beginInfo, 0L, 42);
        api.setInt(beginInfo, 16L, 1);
        check(api.callInt("vkBeginCommandBuffer", cmd, beginInfo));
        return cmd;
    }

    void submit(Object cmd) throws Exception {
        check(api.callInt("vkEndCommandBuffer", cmd));
        Object buffers = api.memory(8L);
        api.setPointer(buffers, 0L, cmd);
        Object submit = api.memory(72L);
        api.setInt(submit, 0L, 4);
        api.setInt(submit, 40L, 1);
        api.setPointer(submit, 48L, buffers);
        // No fence is passed. vkQueueWaitIdle blocks instead, so when submit returns the work is
        // done, including any copy into a staging buffer, and the command buffer can be freed at
        // once.
        check(api.callInt("vkQueueSubmit", queue, 1, submit, 0L));
        check(api.callInt("vkQueueWaitIdle", queue));
        api.callVoid("vkFreeCommandBuffers", device, commandPool, 1, buffers);
    }

    /**
     * Records one image barrier from oldLayout to newLayout over mip level 0 and array layer 0
     * only, one level and one layer. The same access and stage masks are used whatever the
     * layouts.
     */
    void transition(Object cmd, long image, int aspect, int oldLayout, int newLayout) throws Exception {
        Object barrier = api.memory(72L);
        api.setInt(barrier, 0L, 45);
        api.setInt(barrier, 16L, 0x18000);
        api.setInt(barrier, 20L, 0x18000);
        api.setInt(barrier, 24L, oldLayout);
        api.setInt(barrier, 28L, newLayout);
        api.setInt(barrier, 32L, -1);
        api.setInt(barrier, 36L, -1);
        api.setLong(barrier, 40L, image);
        api.setInt(barrier, 48L, aspect);
        api.setInt(barrier, 56L, 1);
        api.setInt(barrier, 64L, 1);
        api.callVoid("vkCmdPipelineBarrier", cmd, 0x10000, 0x10000, 0, 0, null, 0, null, 1, barrier);
    }

    /** Clears a colour image to transparent black and leaves it ready as a colour attachment. */
    void clear(Object cmd, long image) throws Exception {
        // Transitioning from undefined discards the old contents. That is acceptable here because
        // the whole image is cleared next.
        transition(cmd, image, ASPECT_COLOR, LAYOUT_UNDEFINED, LAYOUT_TRANSFER_DST);
        Object color = api.memory(16L);
        Object range = api.memory(20L);
        api.setInt(range, 0L, ASPECT_COLOR);
        api.setInt(range, 8L, 1);
        api.setInt(range, 16L, 1);
        api.callVoid("vkCmdClearColorImage", cmd, image, LAYOUT_TRANSFER_DST, color, 1, range);
        transition(cmd, image, ASPECT_COLOR, LAYOUT_TRANSFER_DST, LAYOUT_COLOR);
    }

    /** Fills an RGBA8 image and leaves it ready for sampling. */
    void upload(long image, int width, int height, byte[] rgba) throws Exception {
        // The staging buffer is exactly rgba.length bytes. rgba must hold width × height × 4 bytes
        // for the region the copy reads.
        long[] buffer = buffer(rgba.length, USAGE_TRANSFER_SRC);
        Object mapped = map(buffer[1], rgba.length);
        api.writeBytes(mapped, 0L, rgba, 0, rgba.length);
        Object cmd = begin();
        transition(cmd, image, ASPECT_COLOR, LAYOUT_UNDEFINED, LAYOUT_TRANSFER_DST);
        api.callVoid("vkCmdCopyBufferToImage", cmd, buffer[0], image, LAYOUT_TRANSFER_DST, 1, region(width, height));
        transition(cmd, image, ASPECT_COLOR, LAYOUT_TRANSFER_DST, LAYOUT_SHADER_READ);
        submit(cmd);
        // The buffer is released only after submit has waited for the copy to finish.
        release(buffer);
    }

    /** Copies out an RGBA8 image that is in the given layout. */
    byte[] read(long image, int layout, int width, int height) throws Exception {
        long[] buffer = buffer(width * height * 4L, USAGE_TRANSFER_DST);
        Object cmd = begin();
        transition(cmd, image, ASPECT_COLOR, layout, LAYOUT_TRANSFER_SRC);
        api.callVoid("vkCmdCopyImageToBuffer", cmd, image, LAYOUT_TRANSFER_SRC, buffer[0], 1, region(width, height));
        // The image goes back to the caller's layout, so a colour target can be drawn into again
        // after it is read.
        transition(cmd, image, ASPECT_COLOR, LAYOUT_TRANSFER_SRC, layout);
        submit(cmd);
        // The mapping is a JNA Pointer, so the bytes are copied into a Java array before release
        // frees the memory.
        byte[] pixels = ((com.sun.jna.Pointer) map(buffer[1], width * height * 4L)).getByteArray(0L, width * height * 4);
        release(buffer);
        return pixels;
    }

    private Object region(int width, int height) throws Exception {
        // Describes the full width × height extent, depth 1, of one layer's colour aspect. Both
        // copy directions use it.
        Object region = api.memory(56L);
        api.setInt(region, 16L, ASPECT_COLOR);
        api.setInt(region, 28L, 1);
        api.setInt(region, 44L, width);
        api.setInt(region, 48L, height);
        api.setInt(region, 52L, 1);
        return region;
    }

    private long[] buffer(long size, int usage) throws Exception {
        Object info = api.memory(56L);
        api.setInt(info, 0L, 12);
        api.setLong(info, 24L, size);
        api.setInt(info, 32L, usage);
        Object out = api.memory(8L);
        check(api.callInt("vkCreateBuffer", device, info, null, out));
        long buffer = api.getLong(out, 0L);
        // Returns {buffer, memory}, the pair release expects.
        return new long[]{buffer, backWithMemory("Buffer", buffer)};
    }

    private Object map(long memory, long size) throws Exception {
        Object out = api.memory(8L);
        // Maps size bytes from offset 0. No unmap call follows, because freeing the memory in
        // release also unmaps it.
        check(api.callInt("vkMapMemory", device, memory, 0L, size, 0, out));
        return api.getPointer(out, 0L);
    }

    private void release(long[] buffer) throws Exception {
        api.callVoid("vkDestroyBuffer", device, buffer[0], null);
        api.callVoid("vkFreeMemory", device, buffer[1], null);
    }

    void close() throws Exception {
        // Waits for the device first so nothing in flight still uses these objects. The device
        // itself stays up, since the bridge owns it.
        check(api.callInt("vkDeviceWaitIdle", device));
        for (long[] image : images) {
            api.callVoid("vkDestroyImage", device, image[0], null);
            api.callVoid("vkFreeMemory", device, image[1], null);
        }
        api.callVoid("vkDestroyCommandPool", device, commandPool, null);
    }
}
