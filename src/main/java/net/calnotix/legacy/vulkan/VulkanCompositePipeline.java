/*
 * Builds and records a two-pass full-screen draw over caller-owned images, falling back to nothing
 * once torn down. The constructor fixes the frame count. createResources destroys any earlier
 * state, then builds the objects all frames share and the per-frame views, descriptor sets,
 * framebuffers and mapped vertex buffers. Each frame, record draws the composite into the target
 * image, and recordWeather may then blend a second pass over it using the same frame's vertices
 * and descriptor set. The recording methods require isActive, so if creation fails or the object
 * is quarantined, disabled or destroyed, they record nothing. quarantineRuntime delays teardown
 * until destroyQuarantined, while disableRuntime tears down at once.
 */
package net.calnotix.legacy.vulkan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.world.WorldFrameData;

/**
 * Small SPIR-V full-screen composite backend.  It samples the recorded scene
 * and blends it with a world-driven sky/cloud gradient into the target image;
 * a second pass applies weather post-processing.
 *
 * The pipeline uniquely owns the VkImageView/VkFramebuffer handles it creates
 * for the given images and owns every SPIR-V module.  The images themselves
 * remain owned by the caller; destroy() removes only this backend's wrappers.
 */
final class VulkanCompositePipeline {
    /**
     * Raw Vulkan enum and flag values, written as plain ints into native structs through api,
     * because no typed bindings are used here.
     */
    private static final int VK_SUCCESS = 0;
    private static final int VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO = 5;
    private static final int VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO = 12;
    private static final int VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO = 15;
    private static final int VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO = 16;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO = 18;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO = 19;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO = 20;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO = 22;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO = 23;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO = 24;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO = 26;
    private static final int VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO = 28;
    private static final int VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO = 30;
    private static final int VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO = 31;
    private static final int VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO = 32;
    private static final int VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO = 33;
    private static final int VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO = 34;
    private static final int VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET = 35;
    private static final int VK_STRUCTURE_TYPE_FRAMEBUFFER_CREATE_INFO = 37;
    private static final int VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO = 38;
    private static final int VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO = 43;
    private static final int VK_BUFFER_USAGE_VERTEX_BUFFER_BIT = 0x00000080;
    private static final int VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT = 0x00000002;
    private static final int VK_MEMORY_PROPERTY_HOST_COHERENT_BIT = 0x00000004;
    private static final int VK_SHARING_MODE_EXCLUSIVE = 0;
    private static final int VK_IMAGE_VIEW_TYPE_2D = 1;
    private static final int VK_IMAGE_ASPECT_COLOR_BIT = 0x00000001;
    private static final int VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL = 2;
    private static final int VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL = 5;
    private static final int VK_SAMPLE_COUNT_1_BIT = 0x00000001;
    private static final int VK_ATTACHMENT_LOAD_OP_LOAD = 0;
    private static final int VK_ATTACHMENT_LOAD_OP_CLEAR = 1;
    private static final int VK_ATTACHMENT_LOAD_OP_DONT_CARE = 2;
    private static final int VK_ATTACHMENT_STORE_OP_STORE = 0;
    private static final int VK_ATTACHMENT_STORE_OP_DONT_CARE = 1;
    private static final int VK_PIPELINE_BIND_POINT_GRAPHICS = 0;
    private static final int VK_SHADER_STAGE_VERTEX_BIT = 0x00000001;
    private static final int VK_SHADER_STAGE_FRAGMENT_BIT = 0x00000010;
    private static final int VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST = 3;
    private static final int VK_POLYGON_MODE_FILL = 0;
    private static final int VK_CULL_MODE_NONE = 0;
    private static final int VK_FRONT_FACE_COUNTER_CLOCKWISE = 1;
    private static final int VK_VERTEX_INPUT_RATE_VERTEX = 0;
    private static final int VK_FORMAT_R32G32_SFLOAT = 103;
    private static final int VK_FORMAT_R32G32B32A32_SFLOAT = 109;
    private static final int VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER = 1;
    private static final int VK_FILTER_NEAREST = 0;
    private static final int VK_FILTER_LINEAR = 1;
    private static final int VK_SAMPLER_MIPMAP_MODE_NEAREST = 0;
    private static final int VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE = 2;
    private static final int VK_COMPARE_OP_NEVER = 0;
    private static final int VK_BORDER_COLOR_FLOAT_TRANSPARENT_BLACK = 0;
    private static final int VK_COLOR_COMPONENT_RGBA_BITS = 0x0000000F;
    private static final int VK_BLEND_FACTOR_ZERO = 0;
    private static final int VK_BLEND_FACTOR_ONE = 1;
    private static final int VK_BLEND_FACTOR_SRC_ALPHA = 6;
    private static final int VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA = 7;
    private static final int VK_BLEND_OP_ADD = 0;
    private static final int VK_SUBPASS_CONTENTS_INLINE = 0;
    /**
     * Bytes per vertex: 6 floats of position and UV (24 bytes) plus 16 floats of per-frame world
     * state (64 bytes), 22 floats × 4 = 88.
     */
    private static final int VERTEX_STRIDE = 88;
    /**
     * Byte offset of the fourth vertex (3 × 88 = 264), where the second, V-flipped triangle starts
     * in each frame's vertex buffer.
     */
    private static final long FLIPPED_VERTEX_OFFSET = 3L * VERTEX_STRIDE;

    private final ReflectiveJna api;
    private final Object physicalDevice;
    private final Object device;
    /**
     * One slot per image index; record and recordWeather pick a slot as imageIndex modulo the
     * length.
     */
    private final Frame[] frames;

    private long renderPass;
    private long descriptorSetLayout;
    private long descriptorPool;
    private long sampler;
    private long pipelineLayout;
    private long pipeline;
    private long weatherRenderPass;
    private long weatherPipelineLayout;
    private long weatherPipeline;
    private long vertexShader;
    private long fragmentShader;
    private long weatherFragmentShader;
    private int width;
    private int height;
    /**
     * True only after createResources has built every object; record and recordWeather return
     * without recording while false.
     */
    private boolean active;
    /**
     * Guards the one-time composite log line; destroy does not reset it, so the line prints once
     * per object.
     */
    private boolean announced;
    private boolean weatherAnnounced;
    /**
     * Set by quarantineRuntime: recording has stopped but handles stay alive until
     * destroyQuarantined runs.
     */
    private boolean quarantined;

    /**
     * Kept only so destroyQuarantined can name the exception type in its log line.
     */
    private Throwable quarantineError;

    /**
     * A frameCount of zero or less still yields one frame; createResources later rejects image
     * arrays whose length differs from this count, so it must match the number of images passed
     * there.
     */
    VulkanCompositePipeline(ReflectiveJna api, Object physicalDevice, Object device, int frameCount) {
        this.api = api;
        this.physicalDevice = physicalDevice;
        this.device = device;
        this.frames = new Frame[Math.max(1, frameCount)];
        for (int i = 0; i < frames.length; i++) frames[i] = new Frame();
    }

    void createResources(int swapFormat, int sceneFormat, int extentWidth, int extentHeight,
                         long[] sceneImages, long[] swapImages, boolean linearFilter) throws Exception {
        // Tears down any previous set of handles first, so calling createResources again after a
        // resize does not leak them.
        destroy();
        // Both arrays must be non-null, non-empty, equal in length and equal to frames.length;
        // element i of each is paired into Frame i.
        if (sceneImages == null || swapImages == null || sceneImages.length == 0 || sceneImages.length != swapImages.length || sceneImages.length != frames.length) {
            throw new IllegalArgumentException("Invalid Vulkan composite image arrays");
        }
        // Stored before any creation call because the pipelines bake viewport and scissor from
        // these values and the framebuffers use them as their size.
        this.width = extentWidth;
        this.height = extentHeight;
        try {
            // Order matters: the pipeline layout needs the descriptor set layout, the pipelines
            // need layout, render pass and shader modules, and the weather pipeline reuses
            // vertexShader.
            renderPass = createRenderPass(swapFormat);
            createDescriptorResources(linearFilter);
            pipelineLayout = createPipelineLayout();
            vertexShader = createShaderModule("assets/calnotix_legacy/shaders/composite.vert.spv");
            fragmentShader = createShaderModule("assets/calnotix_legacy/shaders/composite.frag.spv");
            pipeline = createGraphicsPipeline();
            weatherRenderPass = createWeatherRenderPass(swapFormat);
            weatherPipelineLayout = createWeatherPipelineLayout();
            weatherFragmentShader = createShaderModule("assets/calnotix_legacy/shaders/weather.frag.spv");
            weatherPipeline = createWeatherGraphicsPipeline();
            // Per-frame wrappers depend on the sampler, pool and both render passes created above.
            for (int i = 0; i < frames.length; i++) {
                Frame frame = frames[i];
                frame.sourceView = createImageView(sceneImages[i], sceneFormat, "source");
                frame.targetView = createImageView(swapImages[i], swapFormat, "target");
                frame.descriptorSet = allocateDescriptorSet();
                // Binds this frame's scene view with the shared sampler into binding 0 of its set;
                // the set is written once here and never rewritten while recording.
                updateDescriptor(frame.descriptorSet, frame.sourceView);
                frame.framebuffer = createFramebuffer(frame.targetView, renderPass, "composite");
                frame.weatherFramebuffer = createFramebuffer(frame.targetView, weatherRenderPass, "weather");
                createFrameVertexBuffer(frame);
            }
            // Set only after every frame is complete, so a partial build never becomes drawable.
            active = true;
            RendererStats.get().compositeBackend("fullscreen-shader/" + (linearFilter ? "LINEAR" : "NEAREST"));
        } catch (Throwable t) {
            destroy();
            if (t instanceof Exception) throw (Exception) t;
            throw new RuntimeException(t);
        }
    }

    boolean isActive() {
        return active;
    }

    boolean isWeatherActive() {
        // The weather pass needs both the composite resources and a non-null weather pipeline.
        return active && weatherPipeline != 0L;
    }

    void record(Object cmd, int imageIndex, boolean verticallyFlip, WorldFrameData frameData) throws Exception {
        if (!active) return;
        // The modulo keeps any non-negative imageIndex inside the frame array, e.g. index 5 with 3
        // frames uses frame 2.
        Frame frame = frames[imageIndex % frames.length];
        // A zero handle here means the frame was never fully built or was destroyed; recording
        // would pass null handles to the driver.
        if (frame.framebuffer == 0L || frame.descriptorSet == 0L || frame.vertexBuffer == 0L) {
            throw new IllegalStateException("Vulkan composite resources are incomplete");
        }

        // Required by render-pass clear values; the shader does not consume it.
        Object clearValue = api.memory(16);
        api.setFloat(clearValue, 0, 0.0f);
        api.setFloat(clearValue, 4, 0.0f);
        api.setFloat(clearValue, 8, 0.0f);
        api.setFloat(clearValue, 12, 1.0f);

        // VkRenderPassBeginInfo: renderPass at 16, framebuffer at 24, render area offset (0,0) and
        // extent width×height at 32–44, clear value count at 48, pointer at 56.
        Object info = api.memory(64);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO);
        api.setLong(info, 16, renderPass);
        api.setLong(info, 24, frame.framebuffer);
        api.setInt(info, 32, 0);
        api.setInt(info, 36, 0);
        api.setInt(info, 40, width);
        api.setInt(info, 44, height);
        // One clear value to match the single attachment, whose load op is CLEAR in
        // createRenderPass.
        api.setInt(info, 48, 1);
        api.setPointer(info, 56, clearValue);
        api.callVoid("vkCmdBeginRenderPass", cmd, info, VK_SUBPASS_CONTENTS_INLINE);
        api.callVoid("vkCmdBindPipeline", cmd, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline);
        Object sets = api.memory(8);
        api.setLong(sets, 0, frame.descriptorSet);
        // First set 0, one set, no dynamic offsets.
        api.callVoid("vkCmdBindDescriptorSets", cmd, VK_PIPELINE_BIND_POINT_GRAPHICS, pipelineLayout, 0, 1, sets, 0, null);
        // Rewrites the mapped buffer with this frame's world state before the draw is recorded; a
        // null frameData falls back to WorldFrameData.DEFAULT. The memory is host-coherent, so no
        // flush call is made.
        writeFrameVertices(frame, frameData == null ? WorldFrameData.DEFAULT : frameData);
        Object buffers = api.memory(8);
        api.setLong(buffers, 0, frame.vertexBuffer);
        Object offsets = api.memory(8);
        // With a flip the binding starts at vertex 3, so the draw below reads the second triangle,
        // whose V values are 1 minus the first triangle's (0→1, 2→−1).
        api.setLong(offsets, 0, verticallyFlip ? FLIPPED_VERTEX_OFFSET : 0L);
        api.callVoid("vkCmdBindVertexBuffers", cmd, 0, 1, buffers, offsets);
        // Three vertices of one oversized triangle cover the whole viewport; only three of the six
        // stored vertices are read per draw.
        api.callVoid("vkCmdDraw", cmd, 3, 1, 0, 0);
        api.callVoid("vkCmdEndRenderPass", cmd);
        if (!announced) {
            announced = true;
            System.out.println("[Vulcanizator] Native Vulkan descriptor-safe sky/cloud composite ACTIVE (world colors + sun/moon/stars + clouds + storm state + alpha-aware scene composition)");
        }
    }

    void recordWeather(Object cmd, int imageIndex, WorldFrameData frameData) throws Exception {
        // Returns silently when resources are absent, so callers need not test isWeatherActive
        // first.
        if (!isWeatherActive()) return;
        WorldFrameData resolvedData = frameData == null ? WorldFrameData.DEFAULT : frameData;
        Frame frame = frames[imageIndex % frames.length];
        // The weather pass reuses the frame's vertex buffer and the target view through
        // weatherFramebuffer.
        if (frame.weatherFramebuffer == 0L || frame.vertexBuffer == 0L) {
            throw new IllegalStateException("Vulkan weather resources are incomplete");
        }
        Object info = api.memory(64);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO);
        api.setLong(info, 16, weatherRenderPass);
        api.setLong(info, 24, frame.weatherFramebuffer);
        api.setInt(info, 32, 0);
        api.setInt(info, 36, 0);
        api.setInt(info, 40, width);
        api.setInt(info, 44, height);
        // Zero clear values: the weather render pass loads the composite result instead of
        // clearing it.
        api.setInt(info, 48, 0);
        api.callVoid("vkCmdBeginRenderPass", cmd, info, VK_SUBPASS_CONTENTS_INLINE);
        api.callVoid("vkCmdBindPipeline", cmd, VK_PIPELINE_BIND_POINT_GRAPHICS, weatherPipeline);
        Object sets = api.memory(8);
        api.setLong(sets, 0, frame.descriptorSet);
        // The weather pipeline layout is built from the same descriptor set layout, so the
        // composite set binds here unchanged and the weather shader sees the same scene image.
        api.callVoid("vkCmdBindDescriptorSets", cmd, VK_PIPELINE_BIND_POINT_GRAPHICS,
                weatherPipelineLayout, 0, 1, sets, 0, null);
        Object buffers = api.memory(8);
        api.setLong(buffers, 0, frame.vertexBuffer);
        Object offsets = api.memory(8);
        // Always the unflipped first triangle; vertex contents are whatever record last wrote for
        // this frame.
        api.setLong(offsets, 0, 0L);
        api.callVoid("vkCmdBindVertexBuffers", cmd, 0, 1, buffers, offsets);
        api.callVoid("vkCmdDraw", cmd, 3, 1, 0, 0);
        api.callVoid("vkCmdEndRenderPass", cmd);
        // Counted each time a weather pass is recorded, unlike the log line below, which prints
        // once until destroy resets weatherAnnounced.
        RendererStats.get().nativeWeatherFrame();
        if (!weatherAnnounced) {
            weatherAnnounced = true;
            System.out.println("[Vulcanizator] Native Vulkan post-processing ACTIVE (fog/weather grading + procedural precipitation + edge vignette)");
        }
    }

    /**
     * Stops further recording at once but keeps every handle alive; per its message, the command
     * pool is reset first and then destroyQuarantined destroys the resources. Statistics and the
     * log line are emitted only on the first call until the quarantine is cleared.
     */
    void quarantineRuntime(Throwable t) {
        if (!quarantined) {
            RendererStats.get().compositeFallback();
            RendererStats.get().compositeBackend("transfer-blit/quarantined");
            System.err.println("[Vulcanizator] Fullscreen composite command recording quarantined; the command pool will be reset before resources are destroyed: " + t);
        }
        active = false;
        quarantined = true;
        quarantineError = t;
    }

    /**
     * A no-op unless quarantineRuntime ran since the last destroy.
     */
    void destroyQuarantined() {
        if (!quarantined) return;
        // Read before destroy, which clears quarantineError.
        Throwable error = quarantineError;
        quarantined = false;
        quarantineError = null;
        destroy();
        RendererStats.get().compositeBackend("transfer-blit/safe-rollback");
        System.err.println("[Vulcanizator] Composite rollback complete; vkCmdBlitImage presentation remains active" + (error == null ? "" : " after " + error.getClass().getSimpleName()));
    }

    /**
     * Unlike quarantineRuntime, destroys immediately; statistics and the log line are emitted on
     * every call.
     */
    void disableRuntime(Throwable t) {
        RendererStats.get().compositeFallback();
        RendererStats.get().compositeBackend("transfer-blit-fallback");
        System.err.println("[Vulcanizator] Fullscreen composite shader disabled safely; falling back to vkCmdBlitImage: " + t);
        destroy();
    }

    /**
     * Handles are released in dependency order: per-frame framebuffers, views and buffers, then
     * pipelines, layouts, pool, sampler, set layout, render passes and shaders. Every step checks
     * for a zero handle and every field is zeroed, so destroy can run repeatedly and after a
     * partial build. The caller's images are never destroyed.
     */
    void destroy() {
        active = false;
        for (Frame frame : frames) {
            if (frame.framebuffer != 0L) safeVoid("vkDestroyFramebuffer", device, frame.framebuffer, null);
            if (frame.weatherFramebuffer != 0L) safeVoid("vkDestroyFramebuffer", device, frame.weatherFramebuffer, null);
            if (frame.sourceView != 0L) safeVoid("vkDestroyImageView", device, frame.sourceView, null);
            if (frame.targetView != 0L) safeVoid("vkDestroyImageView", device, frame.targetView, null);
            // Unmaps before destroying the buffer and freeing its memory.
            destroyFrameVertexBuffer(frame);
            // Descriptor sets are not freed one by one; destroying the pool below releases them,
            // so only the field is cleared.
            frame.descriptorSet = 0L;
            frame.targetView = 0L;
            frame.sourceView = 0L;
            frame.weatherFramebuffer = 0L;
            frame.framebuffer = 0L;
        }
        if (pipeline != 0L) safeVoid("vkDestroyPipeline", device, pipeline, null);
        if (weatherPipeline != 0L) safeVoid("vkDestroyPipeline", device, weatherPipeline, null);
        if (pipelineLayout != 0L) safeVoid("vkDestroyPipelineLayout", device, pipelineLayout, null);
        if (weatherPipelineLayout != 0L) safeVoid("vkDestroyPipelineLayout", device, weatherPipelineLayout, null);
        // Destroying the pool frees all sets allocated from it.
        if (descriptorPool != 0L) safeVoid("vkDestroyDescriptorPool", device, descriptorPool, null);
        if (sampler != 0L) safeVoid("vkDestroySampler", device, sampler, null);
        if (descriptorSetLayout != 0L) safeVoid("vkDestroyDescriptorSetLayout", device, descriptorSetLayout, null);
        if (renderPass != 0L) safeVoid("vkDestroyRenderPass", device, renderPass, null);
        if (weatherRenderPass != 0L) safeVoid("vkDestroyRenderPass", device, weatherRenderPass, null);
        if (vertexShader != 0L) safeVoid("vkDestroyShaderModule", device, vertexShader, null);
        if (fragmentShader != 0L) safeVoid("vkDestroyShaderModule", device, fragmentShader, null);
        if (weatherFragmentShader != 0L) safeVoid("vkDestroyShaderModule", device, weatherFragmentShader, null);
        pipeline = 0L;
        pipelineLayout = 0L;
        sampler = 0L;
        descriptorPool = 0L;
        descriptorSetLayout = 0L;
        renderPass = 0L;
        weatherPipeline = 0L;
        weatherPipelineLayout = 0L;
        weatherRenderPass = 0L;
        weatherFragmentShader = 0L;
        fragmentShader = 0L;
        vertexShader = 0L;
        // Re-arms the weather log line and clears any quarantine; announced and the frame array
        // keep their state.
        weatherAnnounced = false;
        quarantined = false;
        quarantineError = null;
    }

    /**
     * Creates a 2D color view of one mip level and one array layer over a caller-owned image,
     * using the identity swizzle left as zero bytes.
     */
    private long createImageView(long image, int format, String role) throws Exception {
        Object info = api.memory(80);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO);
        api.setLong(info, 24, image);
        api.setInt(info, 32, VK_IMAGE_VIEW_TYPE_2D);
        api.setInt(info, 36, format);
        api.setInt(info, 56, VK_IMAGE_ASPECT_COLOR_BIT);
        // levelCount at 64 and layerCount at 72; the base mip level and base layer stay zero.
        api.setInt(info, 64, 1);
        api.setInt(info, 72, 1);
        Object out = api.memory(8);
        check(api.callInt("vkCreateImageView", device, info, null, out), "vkCreateImageView(composite " + role + ")");
        return require(api.getLong(out, 0), "composite " + role + " view");
    }

    /**
     * One color attachment cleared on load and stored, one subpass, and no subpass dependencies.
     */
    private long createRenderPass(int swapFormat) throws Exception {
        Object attachment = api.memory(36);
        api.setInt(attachment, 4, swapFormat);
        api.setInt(attachment, 8, VK_SAMPLE_COUNT_1_BIT);
        api.setInt(attachment, 12, VK_ATTACHMENT_LOAD_OP_CLEAR);
        api.setInt(attachment, 16, VK_ATTACHMENT_STORE_OP_STORE);
        api.setInt(attachment, 20, VK_ATTACHMENT_LOAD_OP_DONT_CARE);
        api.setInt(attachment, 24, VK_ATTACHMENT_STORE_OP_DONT_CARE);
        // Initial and final layout are both COLOR_ATTACHMENT_OPTIMAL, so the target must already
        // be in that layout when the pass begins and stays in it afterwards.
        api.setInt(attachment, 28, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
        api.setInt(attachment, 32, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

        Object colorRef = api.memory(8);
        api.setInt(colorRef, 0, 0);
        api.setInt(colorRef, 4, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
        // VkSubpassDescription: bind point at 4, color attachment count at 24, pointer at 32;
        // inputs, resolve and depth remain null.
        Object subpass = api.memory(72);
        api.setInt(subpass, 4, VK_PIPELINE_BIND_POINT_GRAPHICS);
        api.setInt(subpass, 24, 1);
        api.setPointer(subpass, 32, colorRef);

        Object info = api.memory(64);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO);
        api.setInt(info, 20, 1);
        api.setPointer(info, 24, attachment);
        api.setInt(info, 32, 1);
        api.setPointer(info, 40, subpass);
        Object out = api.memory(8);
        check(api.callInt("vkCreateRenderPass", device, info, null, out), "vkCreateRenderPass(fullscreen composite)");
        return require(api.getLong(out, 0), "composite render pass");
    }

    /**
     * Same layout as the composite pass except the attachment is loaded, keeping the composite
     * pixels for the weather shader to blend over.
     */
    private long createWeatherRenderPass(int swapFormat) throws Exception {
        Object attachment = api.memory(36);
        api.setInt(attachment, 4, swapFormat);
        api.setInt(attachment, 8, VK_SAMPLE_COUNT_1_BIT);
        api.setInt(attachment, 12, VK_ATTACHMENT_LOAD_OP_LOAD);
        api.setInt(attachment, 16, VK_ATTACHMENT_STORE_OP_STORE);
        api.setInt(attachment, 20, VK_ATTACHMENT_LOAD_OP_DONT_CARE);
        api.setInt(attachment, 24, VK_ATTACHMENT_STORE_OP_DONT_CARE);
        api.setInt(attachment, 28, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
        api.setInt(attachment, 32, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

        Object colorRef = api.memory(8);
        api.setInt(colorRef, 0, 0);
        api.setInt(colorRef, 4, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
        Object subpass = api.memory(72);
        api.setInt(subpass, 4, VK_PIPELINE_BIND_POINT_GRAPHICS);
        api.setInt(subpass, 24, 1);
        api.setPointer(subpass, 32, colorRef);

        Object info = api.memory(64);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO);
        api.setInt(info, 20, 1);
        api.setPointer(info, 24, attachment);
        api.setInt(info, 32, 1);
        api.setPointer(info, 40, subpass);
        Object out = api.memory(8);
        check(api.callInt("vkCreateRenderPass", device, info, null, out), "vkCreateRenderPass(native weather)");
        return require(api.getLong(out, 0), "weather render pass");
    }

    /**
     * Builds the single combined image sampler binding (binding 0, fragment stage only), the
     * shared sampler, and a pool sized for exactly one such set per frame.
     */
    private void createDescriptorResources(boolean linearFilter) throws Exception {
        Object binding = api.memory(24);
        api.setInt(binding, 0, 0);
        api.setInt(binding, 4, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        api.setInt(binding, 8, 1);
        api.setInt(binding, 12, VK_SHADER_STAGE_FRAGMENT_BIT);
        Object info = api.memory(40);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO);
        api.setInt(info, 20, 1);
        api.setPointer(info, 24, binding);
        Object out = api.memory(8);
        check(api.callInt("vkCreateDescriptorSetLayout", device, info, null, out), "vkCreateDescriptorSetLayout(composite image-only)");
        descriptorSetLayout = require(api.getLong(out, 0), "composite descriptor layout");

        // The same filter is used for both magnification and minification.
        sampler = createSampler(linearFilter ? VK_FILTER_LINEAR : VK_FILTER_NEAREST);

        Object poolSize = api.memory(8);
        api.setInt(poolSize, 0, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        // frames.length descriptors and frames.length sets: each frame takes exactly one, so a
        // further allocation would exceed the pool.
        api.setInt(poolSize, 4, frames.length);
        Object poolInfo = api.memory(40);
        api.setInt(poolInfo, 0, VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO);
        api.setInt(poolInfo, 20, frames.length);
        api.setInt(poolInfo, 24, 1);
        api.setPointer(poolInfo, 32, poolSize);
        // Clears the output slot reused from the layout call, so require sees a fresh handle
        // rather than the earlier one.
        api.setLong(out, 0, 0L);
        check(api.callInt("vkCreateDescriptorPool", device, poolInfo, null, out), "vkCreateDescriptorPool(composite image-only)");
        descriptorPool = require(api.getLong(out, 0), "composite descriptor pool");
    }

    /**
     * Allocates one set of descriptorSetLayout from descriptorPool; this call takes no allocator
     * argument.
     */
    private long allocateDescriptorSet() throws Exception {
        Object layouts = api.memory(8);
        api.setLong(layouts, 0, descriptorSetLayout);
        Object info = api.memory(40);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO);
        api.setLong(info, 16, descriptorPool);
        api.setInt(info, 24, 1);
        api.setPointer(info, 32, layouts);
        Object out = api.memory(8);
        check(api.callInt("vkAllocateDescriptorSets", device, info, out), "vkAllocateDescriptorSets(composite)");
        return require(api.getLong(out, 0), "composite descriptor set");
    }

    /**
     * The image info names SHADER_READ_ONLY_OPTIMAL, so the scene image must be in that layout
     * whenever a draw using this set executes.
     */
    private void updateDescriptor(long set, long sceneView) throws Exception {
        Object image = api.memory(24);
        api.setLong(image, 0, sampler);
        api.setLong(image, 8, sceneView);
        api.setInt(image, 16, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        Object write = api.memory(64);
        api.setInt(write, 0, VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET);
        api.setLong(write, 16, set);
        api.setInt(write, 24, 0);
        api.setInt(write, 32, 1);
        api.setInt(write, 36, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        api.setPointer(write, 40, image);
        api.callVoid("vkUpdateDescriptorSets", device, 1, write, 0, null);
    }

    /**
     * Clamp-to-edge on all three axes keeps the oversized triangle's out-of-range UVs from
     * wrapping.
     */
    private long createSampler(int filter) throws Exception {
        Object info = api.memory(80);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO);
        api.setInt(info, 20, filter);
        api.setInt(info, 24, filter);
        api.setInt(info, 28, VK_SAMPLER_MIPMAP_MODE_NEAREST);
        api.setInt(info, 32, VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE);
        api.setInt(info, 36, VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE);
        api.setInt(info, 40, VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE);
        // maxAnisotropy 1.0 with anisotropy left disabled.
        api.setFloat(info, 52, 1.0f);
        api.setInt(info, 60, VK_COMPARE_OP_NEVER);
        api.setInt(info, 72, VK_BORDER_COLOR_FLOAT_TRANSPARENT_BLACK);
        Object out = api.memory(8);
        check(api.callInt("vkCreateSampler", device, info, null, out), "vkCreateSampler(composite)");
        return require(api.getLong(out, 0), "composite sampler");
    }

    /**
     * One descriptor set layout and no push constant ranges; all per-frame data travels as vertex
     * attributes instead.
     */
    private long createPipelineLayout() throws Exception {
        Object set = api.memory(8);
        api.setLong(set, 0, descriptorSetLayout);
        Object info = api.memory(48);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO);
        api.setInt(info, 20, 1);
        api.setPointer(info, 24, set);
        api.setInt(info, 32, 0);
        Object out = api.memory(8);
        check(api.callInt("vkCreatePipelineLayout", device, info, null, out), "vkCreatePipelineLayout(composite vertex-stream)");
        return require(api.getLong(out, 0), "composite pipeline layout");
    }

    /**
     * Identical content to createPipelineLayout, but a separate handle owned by the weather
     * pipeline.
     */
    private long createWeatherPipelineLayout() throws Exception {
        Object set = api.memory(8);
        api.setLong(set, 0, descriptorSetLayout);
        Object info = api.memory(48);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO);
        api.setInt(info, 20, 1);
        api.setPointer(info, 24, set);
        api.setInt(info, 32, 0);
        Object out = api.memory(8);
        check(api.callInt("vkCreatePipelineLayout", device, info, null, out), "vkCreatePipelineLayout(weather vertex-stream)");
        return require(api.getLong(out, 0), "weather pipeline layout");
    }

    /**
     * Loads a SPIR-V binary from the class path, checks its header, copies it into native memory
     * and wraps it in a shader module.
     */
    private long createShaderModule(String path) throws Exception {
        byte[] bytes = readResource(path);
        // Rejects files shorter than 20 bytes, not a multiple of 4 bytes long, or whose first four
        // bytes differ from a fixed header signature.
        if (bytes.length < 20 || (bytes.length & 3) != 0 || (bytes[0] & 0xff) != 0x03
                || (bytes[1] & 0xff) != 0x02 || (bytes[2] & 0xff) != 0x23 || (bytes[3] & 0xff) != 0x07) {
            throw new IllegalStateException("Invalid SPIR-V resource " + path);
        }
        Object code = api.memory(bytes.length);
        api.writeBytes(code, 0, bytes, 0, bytes.length);
        Object info = api.memory(40);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO);
        // codeSize is in bytes, as Vulkan requires, not in 32-bit words.
        api.setLong(info, 24, bytes.length);
        api.setPointer(info, 32, code);
        Object out = api.memory(8);
        check(api.callInt("vkCreateShaderModule", device, info, null, out), "vkCreateShaderModule(" + path + ")");
        return require(api.getLong(out, 0), "composite shader");
    }

    /**
     * Composite pipeline: vertex and fragment stages with entry point main, one 88-byte vertex
     * binding with six attributes, triangle list, fixed viewport and scissor of width×height, no
     * culling, one sample, blending off.
     */
    private long createGraphicsPipeline() throws Exception {
        Object main = api.cString("main");
        Object stages = api.memory(96);
        writeStage(stages, 0, VK_SHADER_STAGE_VERTEX_BIT, vertexShader, main);
        writeStage(stages, 48, VK_SHADER_STAGE_FRAGMENT_BIT, fragmentShader, main);

        Object binding = api.memory(12);
        api.setInt(binding, 0, 0);
        api.setInt(binding, 4, VERTEX_STRIDE);
        api.setInt(binding, 8, VK_VERTEX_INPUT_RATE_VERTEX);
        Object attrs = api.memory(96);
        // Location 0 is the vec4 position, location 1 the vec2 UV at byte 16, and locations 2–5
        // are four vec4 blocks of world state at 24, 40, 56 and 72, ending exactly at the 88-byte
        // stride.
        writeAttribute(attrs, 0, 0, VK_FORMAT_R32G32B32A32_SFLOAT, 0);
        writeAttribute(attrs, 16, 1, VK_FORMAT_R32G32_SFLOAT, 16);
        writeAttribute(attrs, 32, 2, VK_FORMAT_R32G32B32A32_SFLOAT, 24);
        writeAttribute(attrs, 48, 3, VK_FORMAT_R32G32B32A32_SFLOAT, 40);
        writeAttribute(attrs, 64, 4, VK_FORMAT_R32G32B32A32_SFLOAT, 56);
        writeAttribute(attrs, 80, 5, VK_FORMAT_R32G32B32A32_SFLOAT, 72);
        Object vertexInput = api.memory(48);
        api.setInt(vertexInput, 0, VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO);
        api.setInt(vertexInput, 20, 1);
        api.setPointer(vertexInput, 24, binding);
        api.setInt(vertexInput, 32, 6);
        api.setPointer(vertexInput, 40, attrs);

        Object assembly = api.memory(32);
        api.setInt(assembly, 0, VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO);
        api.setInt(assembly, 20, VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST);
        Object viewport = api.memory(24);
        // The viewport is baked into the pipeline with no dynamic state, so a new extent needs
        // createResources again.
        api.setFloat(viewport, 8, width);
        api.setFloat(viewport, 12, height);
        api.setFloat(viewport, 20, 1.0f);
        Object scissor = api.memory(16);
        api.setInt(scissor, 8, width);
        api.setInt(scissor, 12, height);
        Object viewportState = api.memory(48);
        api.setInt(viewportState, 0, VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO);
        api.setInt(viewportState, 20, 1);
        api.setPointer(viewportState, 24, viewport);
        api.setInt(viewportState, 32, 1);
        api.setPointer(viewportState, 40, scissor);

        Object raster = api.memory(64);
        api.setInt(raster, 0, VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO);
        api.setInt(raster, 28, VK_POLYGON_MODE_FILL);
        api.setInt(raster, 32, VK_CULL_MODE_NONE);
        api.setInt(raster, 36, VK_FRONT_FACE_COUNTER_CLOCKWISE);
        api.setFloat(raster, 56, 1.0f);
        Object sample = api.memory(48);
        api.setInt(sample, 0, VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO);
        api.setInt(sample, 20, VK_SAMPLE_COUNT_1_BIT);
        Object attachment = api.memory(32);
        // Only the write mask is set; blendEnable stays zero, so the fragment output replaces the
        // cleared target.
        api.setInt(attachment, 28, VK_COLOR_COMPONENT_RGBA_BITS);
        Object blend = api.memory(56);
        api.setInt(blend, 0, VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO);
        api.setInt(blend, 28, 1);
        api.setPointer(blend, 32, attachment);

        // Depth-stencil and dynamic-state pointers stay null; subpass index 0 sits at offset 120.
        Object pipelineInfo = api.memory(144);
        api.setInt(pipelineInfo, 0, VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO);
        api.setInt(pipelineInfo, 20, 2);
        api.setPointer(pipelineInfo, 24, stages);
        api.setPointer(pipelineInfo, 32, vertexInput);
        api.setPointer(pipelineInfo, 40, assembly);
        api.setPointer(pipelineInfo, 56, viewportState);
        api.setPointer(pipelineInfo, 64, raster);
        api.setPointer(pipelineInfo, 72, sample);
        api.setPointer(pipelineInfo, 88, blend);
        api.setLong(pipelineInfo, 104, pipelineLayout);
        api.setLong(pipelineInfo, 112, renderPass);
        // basePipelineIndex −1: no pipeline derivation.
        api.setInt(pipelineInfo, 136, -1);
        Object out = api.memory(8);
        check(api.callInt("vkCreateGraphicsPipelines", device, 0L, 1, pipelineInfo, null, out), "vkCreateGraphicsPipelines(composite)");
        return require(api.getLong(out, 0), "composite graphics pipeline");
    }

    /**
     * Same vertex layout and fixed state as the composite pipeline, with the weather fragment
     * shader and alpha blending onto the loaded target.
     */
    private long createWeatherGraphicsPipeline() throws Exception {
        Object main = api.cString("main");
        Object stages = api.memory(96);
        writeStage(stages, 0, VK_SHADER_STAGE_VERTEX_BIT, vertexShader, main);
        writeStage(stages, 48, VK_SHADER_STAGE_FRAGMENT_BIT, weatherFragmentShader, main);

        Object binding = api.memory(12);
        api.setInt(binding, 0, 0);
        api.setInt(binding, 4, VERTEX_STRIDE);
        api.setInt(binding, 8, VK_VERTEX_INPUT_RATE_VERTEX);
        Object attrs = api.memory(96);
        writeAttribute(attrs, 0, 0, VK_FORMAT_R32G32B32A32_SFLOAT, 0);
        writeAttribute(attrs, 16, 1, VK_FORMAT_R32G32_SFLOAT, 16);
        writeAttribute(attrs, 32, 2, VK_FORMAT_R32G32B32A32_SFLOAT, 24);
        writeAttribute(attrs, 48, 3, VK_FORMAT_R32G32B32A32_SFLOAT, 40);
        writeAttribute(attrs, 64, 4, VK_FORMAT_R32G32B32A32_SFLOAT, 56);
        writeAttribute(attrs, 80, 5, VK_FORMAT_R32G32B32A32_SFLOAT, 72);
        Object vertexInput = api.memory(48);
        api.setInt(vertexInput, 0, VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO);
        api.setInt(vertexInput, 20, 1);
        api.setPointer(vertexInput, 24, binding);
        api.setInt(vertexInput, 32, 6);
        api.setPointer(vertexInput, 40, attrs);

        Object assembly = api.memory(32);
        api.setInt(assembly, 0, VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO);
        api.setInt(assembly, 20, VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST);
        Object viewport = api.memory(24);
        api.setFloat(viewport, 8, width);
        api.setFloat(viewport, 12, height);
        api.setFloat(viewport, 20, 1.0f);
        Object scissor = api.memory(16);
        api.setInt(scissor, 8, width);
        api.setInt(scissor, 12, height);
        Object viewportState = api.memory(48);
        api.setInt(viewportState, 0, VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO);
        api.setInt(viewportState, 20, 1);
        api.setPointer(viewportState, 24, viewport);
        api.setInt(viewportState, 32, 1);
        api.setPointer(viewportState, 40, scissor);

        Object raster = api.memory(64);
        api.setInt(raster, 0, VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO);
        api.setInt(raster, 28, VK_POLYGON_MODE_FILL);
        api.setInt(raster, 32, VK_CULL_MODE_NONE);
        api.setInt(raster, 36, VK_FRONT_FACE_COUNTER_CLOCKWISE);
        api.setFloat(raster, 56, 1.0f);
        Object sample = api.memory(48);
        api.setInt(sample, 0, VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO);
        api.setInt(sample, 20, VK_SAMPLE_COUNT_1_BIT);
        Object attachment = api.memory(32);
        // Blending on: color = src × srcAlpha + dst × (1 − srcAlpha); alpha = src × 1 + dst × (1 −
        // srcAlpha). Example: src alpha 0.25 keeps 75% of the composite color.
        api.setInt(attachment, 0, 1);
        api.setInt(attachment, 4, VK_BLEND_FACTOR_SRC_ALPHA);
        api.setInt(attachment, 8, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        api.setInt(attachment, 12, VK_BLEND_OP_ADD);
        api.setInt(attachment, 16, VK_BLEND_FACTOR_ONE);
        api.setInt(attachment, 20, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        api.setInt(attachment, 24, VK_BLEND_OP_ADD);
        api.setInt(attachment, 28, VK_COLOR_COMPONENT_RGBA_BITS);
        Object blend = api.memory(56);
        api.setInt(blend, 0, VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO);
        api.setInt(blend, 28, 1);
        api.setPointer(blend, 32, attachment);

        Object pipelineInfo = api.memory(144);
        api.setInt(pipelineInfo, 0, VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO);
        api.setInt(pipelineInfo, 20, 2);
        api.setPointer(pipelineInfo, 24, stages);
        api.setPointer(pipelineInfo, 32, vertexInput);
        api.setPointer(pipelineInfo, 40, assembly);
        api.setPointer(pipelineInfo, 56, viewportState);
        api.setPointer(pipelineInfo, 64, raster);
        api.setPointer(pipelineInfo, 72, sample);
        api.setPointer(pipelineInfo, 88, blend);
        api.setLong(pipelineInfo, 104, weatherPipelineLayout);
        api.setLong(pipelineInfo, 112, weatherRenderPass);
        api.setInt(pipelineInfo, 136, -1);
        Object out = api.memory(8);
        check(api.callInt("vkCreateGraphicsPipelines", device, 0L, 1, pipelineInfo, null, out),
                "vkCreateGraphicsPipelines(weather)");
        return require(api.getLong(out, 0), "weather graphics pipeline");
    }

    /**
     * Wraps one view as the only attachment of a width×height, single-layer framebuffer compatible
     * with targetRenderPass.
     */
    private long createFramebuffer(long view, long targetRenderPass, String role) throws Exception {
        Object attachments = api.memory(8);
        api.setLong(attachments, 0, view);
        Object info = api.memory(64);
        api.setInt(info, 0, VK_STRUCTURE_TYPE_FRAMEBUFFER_CREATE_INFO);
        api.setLong(info, 24, targetRenderPass);
        api.setInt(info, 32, 1);
        api.setPointer(info, 40, attachments);
        api.setInt(info, 48, width);
        api.setInt(info, 52, height);
        api.setInt(info, 56, 1);
        Object out = api.memory(8);
        check(api.callInt("vkCreateFramebuffer", device, info, null, out), "vkCreateFramebuffer(" + role + ")");
        return require(api.getLong(out, 0), role + " framebuffer");
    }

    /**
     * Per-image handles built by createResources and released by destroy; a zero handle means not
     * created.
     */
    private static final class Frame {
        long sourceView;
        long targetView;
        long descriptorSet;
        long framebuffer;
        long weatherFramebuffer;
        long vertexBuffer;
        long vertexMemory;
        /**
         * Host pointer to vertexMemory, mapped for the buffer's whole life and written by
         * writeFrameVertices.
         */
        Object mappedVertices;
    }

    /**
     * Creates a 528-byte vertex buffer (6 × 88), backs it with host-visible coherent memory, maps
     * it persistently and fills it with default data.
     */
    private void createFrameVertexBuffer(Frame frame) throws Exception {
        long byteSize = VERTEX_STRIDE * 6L;
        Object buffer = api.memory(56);
        api.setInt(buffer, 0, VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO);
        api.setLong(buffer, 24, byteSize);
        api.setInt(buffer, 32, VK_BUFFER_USAGE_VERTEX_BUFFER_BIT);
        api.setInt(buffer, 36, VK_SHARING_MODE_EXCLUSIVE);
        Object out = api.memory(8);
        check(api.callInt("vkCreateBuffer", device, buffer, null, out), "vkCreateBuffer(composite frame stream)");
        frame.vertexBuffer = require(api.getLong(out, 0), "composite frame vertex buffer");

        Object req = api.memory(24);
        api.callVoid("vkGetBufferMemoryRequirements", device, frame.vertexBuffer, req);
        // Allocates at least the buffer's reported size, which may exceed 528; offset 16 of the
        // requirements holds memoryTypeBits.
        long allocationSize = Math.max(byteSize, api.getLong(req, 0));
        int typeBits = api.getInt(req, 16);
        Object props = api.memory(544);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, props);
        // HOST_COHERENT means writes through the mapping need no explicit flush.
        int memoryType = findMemoryType(props, typeBits, VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
        Object allocate = api.memory(32);
        api.setInt(allocate, 0, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
        api.setLong(allocate, 16, allocationSize);
        api.setInt(allocate, 24, memoryType);
        api.setLong(out, 0, 0L);
        check(api.callInt("vkAllocateMemory", device, allocate, null, out), "vkAllocateMemory(composite frame stream)");
        frame.vertexMemory = require(api.getLong(out, 0), "composite frame vertex memory");
        check(api.callInt("vkBindBufferMemory", device, frame.vertexBuffer, frame.vertexMemory, 0L), "vkBindBufferMemory(composite frame stream)");
        Object mapped = api.memory(8);
        // Only byteSize bytes are mapped, matching what writeFrameVertices writes.
        check(api.callInt("vkMapMemory", device, frame.vertexMemory, 0L, byteSize, 0, mapped), "vkMapMemory(composite frame stream)");
        frame.mappedVertices = api.getPointer(mapped, 0);
        if (frame.mappedVertices == null) throw new IllegalStateException("Mapped composite frame stream is NULL");
        // Fills the buffer right away so it holds valid data even before the first record.
        writeFrameVertices(frame, WorldFrameData.DEFAULT);
    }

    /**
     * Serializes six vertices, each its own position and UV followed by the same 16 world-state
     * floats, and copies all 528 bytes into the mapping.
     */
    private void writeFrameVertices(Frame frame, WorldFrameData frameData) throws Exception {
        if (frame.mappedVertices == null) {
            throw new IllegalStateException("Composite frame stream is not mapped");
        }
        // Sixteen floats in attribute order: sky top RGBA, sky bottom RGBA, then time, rain,
        // cloud, thunder, celestial angle, yaw, pitch and a 1/0 world-available flag.
        float[] frameState = {
                frameData.skyTopR, frameData.skyTopG, frameData.skyTopB, frameData.skyTopA,
                frameData.skyBottomR, frameData.skyBottomG, frameData.skyBottomB, frameData.skyBottomA,
                frameData.timeSeconds, frameData.rainStrength, frameData.cloudStrength,
                frameData.thunderStrength, frameData.celestialAngle, frameData.cameraYaw,
                frameData.cameraPitch, frameData.worldAvailable ? 1.0f : 0.0f
        };
        // Two full-screen triangles: the second has its texture V flipped.
        float[][] quad = {
                {-1f, -1f, 0f, 1f, 0f, 0f},
                {3f, -1f, 0f, 1f, 2f, 0f},
                {-1f, 3f, 0f, 1f, 0f, 2f},
                {-1f, -1f, 0f, 1f, 0f, 1f},
                {3f, -1f, 0f, 1f, 2f, 1f},
                {-1f, 3f, 0f, 1f, 0f, -1f}
        };
        // 88 × 6 = 528 bytes, matching the buffer size.
        byte[] data = new byte[VERTEX_STRIDE * quad.length];
        int offset = 0;
        // Per vertex: 6 floats (24 bytes) then 16 floats (64 bytes), which gives the 88-byte
        // stride the attribute offsets assume.
        for (float[] vertex : quad) {
            for (float value : vertex) offset = putFloat(data, offset, value);
            for (float value : frameState) offset = putFloat(data, offset, value);
        }
        api.writeBytes(frame.mappedVertices, 0L, data, 0, data.length);
    }

    /**
     * Writes the float's raw IEEE bits low byte first and returns the next free offset, e.g. 1.0f
     * (0x3F800000) becomes 00 00 80 3F.
     */
    private static int putFloat(byte[] data, int offset, float value) {
        int bits = Float.floatToRawIntBits(value);
        data[offset++] = (byte) bits;
        data[offset++] = (byte) (bits >>> 8);
        data[offset++] = (byte) (bits >>> 16);
        data[offset++] = (byte) (bits >>> 24);
        return offset;
    }

    /**
     * Unmaps only when both a mapping and memory exist, and clears the pointer so
     * writeFrameVertices refuses the stale mapping.
     */
    private void destroyFrameVertexBuffer(Frame frame) {
        if (frame.mappedVertices != null && frame.vertexMemory != 0L) {
            safeVoid("vkUnmapMemory", device, frame.vertexMemory);
            frame.mappedVertices = null;
        }
        if (frame.vertexBuffer != 0L) safeVoid("vkDestroyBuffer", device, frame.vertexBuffer, null);
        if (frame.vertexMemory != 0L) safeVoid("vkFreeMemory", device, frame.vertexMemory, null);
        frame.vertexMemory = 0L;
        frame.vertexBuffer = 0L;
    }

    /**
     * Scans VkPhysicalDeviceMemoryProperties, where each memory type is 8 bytes starting at offset
     * 4 with property flags first, and returns the lowest index allowed by typeBits that has every
     * required flag. Example: typeBits 0b0110 with type 1 matching returns 1.
     */
    private int findMemoryType(Object props, int typeBits, int required) throws Exception {
        int count = api.getInt(props, 0);
        // Capped at 32 because typeBits has only 32 bits and the struct holds at most 32 types.
        for (int i = 0; i < count && i < 32; i++) {
            int flags = api.getInt(props, 4L + i * 8L);
            if ((typeBits & (1 << i)) != 0 && (flags & required) == required) return i;
        }
        throw new IllegalStateException("No host-visible memory for composite vertices");
    }

    /**
     * Fills one 48-byte VkPipelineShaderStageCreateInfo at base: stage at 20, module at 24, entry
     * name pointer at 32.
     */
    private void writeStage(Object array, long base, int stage, long module, Object main) throws Exception {
        api.setInt(array, base, VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO);
        api.setInt(array, base + 20, stage);
        api.setLong(array, base + 24, module);
        api.setPointer(array, base + 32, main);
    }

    /**
     * Fills one 16-byte vertex attribute description; every attribute reads binding 0.
     */
    private void writeAttribute(Object array, long base, int location, int format, int offset) throws Exception {
        api.setInt(array, base, location);
        api.setInt(array, base + 4, 0);
        api.setInt(array, base + 8, format);
        api.setInt(array, base + 12, offset);
    }

    /**
     * Reads the whole class-path resource into memory and closes the stream even when a read
     * throws.
     */
    private byte[] readResource(String path) throws Exception {
        InputStream in = VulkanCompositePipeline.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new IllegalStateException("Missing shader resource " + path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Any result other than VK_SUCCESS fails, including positive status codes.
     */
    private void check(int result, String call) {
        if (result != VK_SUCCESS) throw new IllegalStateException(call + " failed with VkResult " + result);
    }

    /**
     * Guards against a call that reports success but leaves a null handle in its output slot.
     */
    private long require(long handle, String what) {
        if (handle == 0L) throw new IllegalStateException(what + " is VK_NULL_HANDLE");
        return handle;
    }

    /**
     * Teardown helper: exceptions from a single destroy call are swallowed, so the remaining
     * handles are still released.
     */
    private void safeVoid(String name, Object... args) {
        try {
            api.callVoid(name, args);
        } catch (Throwable ignored) {
        }
    }
}
