/*
 * Builds and drives a Vulkan render pass that draws terrain, and optionally particles and lines,
 * into caller-supplied offscreen color and depth images, with every call and struct write going
 * through the api wrapper. createOffscreenResources creates the views, render pass, descriptor
 * set, samplers, shaders, pipelines and framebuffers. bindAtlasImage and bindLightmapImage then
 * fill the two sampler bindings, and terrain drawing is allowed only once both are filled. Each
 * frame, prepareFrame and prepareDynamicFrame upload vertex data into host-visible buffers held
 * per frame slot (frameIndex modulo slot count), and record writes the render pass and its draws
 * into the caller's command buffer. destroyRenderTargets undoes creation and also runs on any
 * creation failure, while destroy additionally frees the per-slot vertex buffers.
 */
package net.calnotix.legacy.vulkan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.calnotix.legacy.dynamic.DynamicSceneFrame;
import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.terrain.TerrainFrameData;
import net.calnotix.legacy.terrain.TerrainMeshRegistry;

/**
 * Native Vulkan terrain render pass.
 *
 * <p>Draws terrain into offscreen color/depth targets with per-frame
 * VkDrawIndirectCommand submission, plus optional dynamic scene pipelines
 * for particles and lines. Render targets and textured descriptors are owned here.</p>
 */
final class VulkanTerrainPipeline {
    /**
     * Vulkan enum values and structure-type tags, written as raw ints into native structs that
     * this class lays out by byte offset through api.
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
    private static final int VK_STRUCTURE_TYPE_PIPELINE_DEPTH_STENCIL_STATE_CREATE_INFO = 25;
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
    private static final int VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT = 0x00000100;
    private static final int VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT = 0x00000002;
    private static final int VK_MEMORY_PROPERTY_HOST_COHERENT_BIT = 0x00000004;
    private static final int VK_SHARING_MODE_EXCLUSIVE = 0;

    private static final int VK_IMAGE_VIEW_TYPE_2D = 1;
    private static final int VK_IMAGE_ASPECT_COLOR_BIT = 0x00000001;
    private static final int VK_IMAGE_ASPECT_DEPTH_BIT = 0x00000002;
    private static final int VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL = 2;
    private static final int VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL = 3;
    private static final int VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL = 5;
    private static final int VK_SAMPLE_COUNT_1_BIT = 1;
    private static final int VK_ATTACHMENT_LOAD_OP_LOAD = 0;
    private static final int VK_ATTACHMENT_LOAD_OP_CLEAR = 1;
    private static final int VK_ATTACHMENT_LOAD_OP_DONT_CARE = 2;
    private static final int VK_ATTACHMENT_STORE_OP_STORE = 0;
    private static final int VK_ATTACHMENT_STORE_OP_DONT_CARE = 1;

    private static final int VK_PIPELINE_BIND_POINT_GRAPHICS = 0;
    private static final int VK_SHADER_STAGE_VERTEX_BIT = 0x00000001;
    private static final int VK_SHADER_STAGE_FRAGMENT_BIT = 0x00000010;
    private static final int VK_PRIMITIVE_TOPOLOGY_LINE_LIST = 1;
    private static final int VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST = 3;
    private static final int VK_POLYGON_MODE_FILL = 0;
    private static final int VK_CULL_MODE_NONE = 0;
    private static final int VK_FRONT_FACE_COUNTER_CLOCKWISE = 1;
    private static final int VK_COMPARE_OP_LESS_OR_EQUAL = 3;
    private static final int VK_VERTEX_INPUT_RATE_VERTEX = 0;
    private static final int VK_FORMAT_R32G32_SFLOAT = 103;
    private static final int VK_FORMAT_R32G32B32A32_SFLOAT = 109;

    private static final int VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER = 1;
    private static final int VK_FILTER_NEAREST = 0;
    private static final int VK_FILTER_LINEAR = 1;
    private static final int VK_SAMPLER_MIPMAP_MODE_NEAREST = 0;
    private static final int VK_SAMPLER_ADDRESS_MODE_REPEAT = 0;
    private static final int VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE = 2;
    private static final int VK_COMPARE_OP_NEVER = 0;
    private static final int VK_BORDER_COLOR_FLOAT_TRANSPARENT_BLACK = 0;

    /**
     * The R, G, B and A write-mask bits OR'd together (0xF), so each blend attachment writes all
     * four channels.
     */
    private static final int VK_COLOR_COMPONENT_RGBA_BITS =
            0x00000001 | 0x00000002 | 0x00000004 | 0x00000008;
    private static final int VK_BLEND_FACTOR_SRC_ALPHA = 6;
    private static final int VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA = 7;
    private static final int VK_BLEND_FACTOR_ONE = 1;
    private static final int VK_BLEND_OP_ADD = 0;

    private static final int VK_SUBPASS_CONTENTS_INLINE = 0;

    /**
     * Native-call wrapper that every Vulkan call and struct write goes through; device and
     * physicalDevice are handed to it as opaque handles.
     */
    private final ReflectiveJna api;
    private final Object physicalDevice;
    private final Object device;
    /**
     * Per-slot upload state selected as frameIndex modulo length, so with 3 slots frame 7 uses
     * slot 1; the array always has at least one slot.
     */
    private final FrameBuffer[] frameBuffers;
    /**
     * Read once in the constructor; when false the dynamic shaders and pipelines are never
     * created, so isDynamicReady stays false and every dynamic path returns early.
     */
    private final boolean dynamicGraphicsEnabled;

    /**
     * Each handle below is 0 while not created; destroyRenderTargets destroys each nonzero one and
     * resets it to 0, and the ready checks test these for zero.
     */
    private long renderPass;
    private long descriptorSetLayout;
    private long descriptorPool;
    private long descriptorSet;
    private long atlasSampler;
    private long lightmapSampler;
    private long atlasView;
    private long lightmapView;
    /**
     * Images whose views are currently written into the descriptor set, compared by the bind
     * methods to skip rebinding the same image.
     */
    private long boundAtlasImage;
    private long boundLightmapImage;
    private long pipelineLayout;
    private long pipeline;
    private long translucentPipeline;
    private long dynamicParticlePipeline;
    private long dynamicLinePipeline;
    private long vertexShader;
    private long dynamicVertexShader;
    private long dynamicFragmentShader;
    private long fragmentShader;
    private long translucentFragmentShader;

    /**
     * Parallel arrays indexed by targetIndex in record, one entry per color/depth image pair
     * passed to createOffscreenResources; null while no targets exist.
     */
    private long[] colorViews;
    private long[] depthViews;
    private long[] targetFramebuffers;
    /**
     * Size of the offscreen targets, baked into the pipelines' fixed viewport and scissor and into
     * the framebuffers, so a new size needs createOffscreenResources again.
     */
    private int width;
    private int height;
    /**
     * Set only at the end of a fully successful createOffscreenResources and cleared first thing
     * in destroyRenderTargets.
     */
    private boolean active;
    /**
     * Both must be true, together with the pipelines and descriptor set, before isReadyForDraw
     * allows terrain drawing.
     */
    private boolean atlasDescriptorReady;
    private boolean lightmapDescriptorReady;
    /**
     * One-shot flags so each status line is printed at most once per instance.
     */
    private boolean descriptorAnnounced;
    private boolean lightmapDescriptorAnnounced;
    private boolean drawAnnounced;
    private boolean translucentDrawAnnounced;
    private boolean dynamicDrawAnnounced;

    /**
     * Only stores handles and allocates empty slots; no Vulkan objects exist until
     * createOffscreenResources. A frameBufferCount of 0 or less still yields one slot.
     */
    VulkanTerrainPipeline(ReflectiveJna api, Object physicalDevice, Object device, int frameBufferCount) {
        this.api = api;
        this.physicalDevice = physicalDevice;
        this.device = device;
        this.dynamicGraphicsEnabled = Boolean.parseBoolean(System.getProperty(
                "vulcanizator.experimental.nativeDynamic", "false"));
        this.frameBuffers = new FrameBuffer[Math.max(1, frameBufferCount)];
        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = new FrameBuffer();
        }
    }

    /**
     * Creates everything needed to draw into the given images, replacing any previous set. Order
     * matters: views and render pass first, then descriptor set and pipeline layout, then shaders
     * and pipelines (which need the layout, render pass and width/height), then framebuffers
     * (which need the render pass and views). Atlas and lightmap must be bound again afterwards,
     * because teardown clears them.
     */
    void createOffscreenResources(int colorFormat, int depthFormat, int width, int height,
                                  long[] colorImages, long[] depthImages) throws Exception {
        // Runs before validation, so even a call with bad arrays releases the previous targets and
        // leaves the pass inactive.
        destroyRenderTargets();
        if (colorImages == null || depthImages == null || colorImages.length == 0
                || colorImages.length != depthImages.length) {
            throw new IllegalArgumentException("Invalid offscreen terrain image arrays");
        }
        this.width = width;
        this.height = height;
        try {
            // One view pair and one framebuffer per image pair: colorImages[i] and depthImages[i]
            // end up together in targetFramebuffers[i].
            int count = colorImages.length;
            colorViews = new long[count];
            depthViews = new long[count];
            targetFramebuffers = new long[count];
            for (int i = 0; i < count; i++) {
                colorViews[i] = createImageView(colorImages[i], colorFormat, VK_IMAGE_ASPECT_COLOR_BIT);
                depthViews[i] = createImageView(depthImages[i], depthFormat, VK_IMAGE_ASPECT_DEPTH_BIT);
            }
            renderPass = createRenderPass(colorFormat, depthFormat);
            createDescriptorResources();
            pipelineLayout = createPipelineLayout();
            vertexShader = createShaderModule("assets/calnotix_legacy/shaders/terrain.vert.spv");
            fragmentShader = createShaderModule("assets/calnotix_legacy/shaders/terrain.frag.spv");
            translucentFragmentShader = createShaderModule("assets/calnotix_legacy/shaders/terrain_translucent.frag.spv");
            pipeline = createGraphicsPipeline(false);
            translucentPipeline = createGraphicsPipeline(true);
            // The dynamic pipelines share the terrain pipeline layout and render pass, so they can
            // only be built after those exist.
            if (dynamicGraphicsEnabled) {
                dynamicVertexShader = createShaderModule("assets/calnotix_legacy/shaders/dynamic.vert.spv");
                dynamicFragmentShader = createShaderModule("assets/calnotix_legacy/shaders/dynamic.frag.spv");
                dynamicParticlePipeline = createDynamicGraphicsPipeline(false);
                dynamicLinePipeline = createDynamicGraphicsPipeline(true);
            }
            for (int i = 0; i < count; i++) {
                targetFramebuffers[i] = createFramebuffer(colorViews[i], depthViews[i]);
            }
            // Only now do isActive and the ready checks pass; the registry runtime is switched on
            // to match.
            active = true;
            TerrainMeshRegistry.setRuntimeEnabled(true);
            RendererStats.get().terrainBackend("native-vulkan-offscreen-color-depth");
        } catch (Throwable t) {
            destroyRenderTargets();
            RendererStats.get().terrainBackend("disabled: " + t.getClass().getSimpleName());
            if (t instanceof Exception) throw (Exception) t;
            throw new RuntimeException(t);
        }
    }

    /**
     * Uploads one terrain frame into its slot and returns the slot's total vertex count, which is
     * the vertexCount record expects. It returns 0 and leaves the slot untouched when drawing
     * isn't ready or the frame is null or empty.
     */
    int prepareFrame(int frameIndex, TerrainFrameData frame) throws Exception {
        if (!isReadyForDraw() || frame == null || frame.isEmpty()) return 0;
        FrameBuffer buffer = frameBuffers[frameIndex % frameBuffers.length];
        // Set before the reuse check, so a reused upload is still drawn with this frame's matrix.
        // prepareDynamicFrame writes the same field, so whichever prepare call runs last for a
        // slot sets the matrix that record pushes.
        buffer.reprojectionMatrix = frame.getReprojectionMatrix();
        long key = frame.frameKey();
        // Same key as the last upload into this slot with a live buffer: vertices and indirect
        // commands are already in place, so nothing is written.
        if (buffer.frameKey == key && buffer.vertexBuffer != 0L && buffer.vertexCount > 0) {
            RendererStats.get().terrainGpuFrameReused();
            return buffer.vertexCount;
        }

        // Buffer layout: vertex bytes from offset 0, then two 16-byte VkDrawIndirectCommand
        // records at a 16-aligned offset. Example: byteSize 1000 puts the opaque command at 1008
        // and the translucent one at 1024, giving requiredBytes 1040, which ensureVertexBuffer
        // turns into a 4096-byte buffer.
        long opaqueOffset = align16(frame.byteSize());
        long translucentOffset = opaqueOffset + 16L;
        long requiredBytes = translucentOffset + 16L;
        ensureVertexBuffer(buffer, requiredBytes);
        api.writeBytes(buffer.mappedMemory, 0L, frame.getVertices(), 0, frame.byteSize());
        // Each command is vertexCount, instanceCount, firstVertex, firstInstance. The translucent
        // command starts at firstVertex = opaque count, so translucent vertices must follow the
        // opaque ones in the vertex array; 600 opaque and 90 translucent draw vertices 0..599 and
        // 600..689.
        byte[] indirect = new byte[32];
        writeIntLittleEndian(indirect, 0, frame.getOpaqueVertexCount());
        writeIntLittleEndian(indirect, 4, 1);
        writeIntLittleEndian(indirect, 8, 0);
        writeIntLittleEndian(indirect, 12, 0);
        writeIntLittleEndian(indirect, 16, frame.getTranslucentVertexCount());
        writeIntLittleEndian(indirect, 20, 1);
        writeIntLittleEndian(indirect, 24, frame.getOpaqueVertexCount());
        writeIntLittleEndian(indirect, 28, 0);
        // Written straight into the persistently mapped host-coherent memory; no separate flush
        // call is made.
        api.writeBytes(buffer.mappedMemory, opaqueOffset, indirect, 0, indirect.length);
        buffer.opaqueIndirectOffset = opaqueOffset;
        buffer.translucentIndirectOffset = translucentOffset;

        // Kept for the next reuse check and for record, which draws each pass only when its own
        // count is positive.
        buffer.frameKey = key;
        buffer.vertexCount = frame.getVertexCount();
        buffer.opaqueVertexCount = frame.getOpaqueVertexCount();
        buffer.translucentVertexCount = frame.getTranslucentVertexCount();
        RendererStats.get().terrainGpuFrameUploaded(frame.byteSize());
        return buffer.vertexCount;
    }

    /**
     * Uploads particle and line vertices for one slot and returns their combined count. Reuse is
     * keyed on the frame's generation, and the buffer is reallocated only when the combined byte
     * size exceeds its capacity.
     */
    int prepareDynamicFrame(int frameIndex, DynamicSceneFrame frame) throws Exception {
        if (!isDynamicReady() || frame == null || frame.isEmpty()) {
            // The counts and generation are cleared, so the same scene is uploaded again later.
            // hasDynamicFrame and record then skip the dynamic pass, while the buffer stays allocated.
            FrameBuffer empty = frameBuffers[frameIndex % frameBuffers.length];
            empty.dynamicGeneration = Long.MIN_VALUE;
            empty.dynamicParticleVertexCount = 0;
            empty.dynamicLineVertexCount = 0;
            return 0;
        }
        FrameBuffer buffer = frameBuffers[frameIndex % frameBuffers.length];
        // Dynamic vertices use the registry's current world-to-clip matrix, replacing any matrix
        // prepareFrame stored for this slot.
        buffer.reprojectionMatrix = TerrainMeshRegistry.currentWorldToVulkanClipMatrix();
        // Same generation and a live buffer means the data is unchanged, so only stats are
        // updated; the empty path above sets the generation to Long.MIN_VALUE, which forces a
        // fresh upload next time.
        if (buffer.dynamicGeneration == frame.getGeneration()
                && buffer.dynamicVertexBuffer != 0L) {
            RendererStats.get().nativeDynamicGpuReuse();
            return buffer.dynamicParticleVertexCount + buffer.dynamicLineVertexCount;
        }

        // Particles occupy bytes 0..particleBytes-1 and lines start right after. Example: 4800
        // particle bytes and 960 line bytes need 5760, stored in an 8192-byte buffer with
        // dynamicLineOffset 4800.
        long particleBytes = frame.getParticleVertices().length;
        long total = particleBytes + frame.getLineVertices().length;
        // The requested size is at least 1 even when there are no vertex bytes.
        ensureDynamicVertexBuffer(buffer, Math.max(1L, total));
        if (frame.getParticleVertices().length > 0) {
            api.writeBytes(buffer.dynamicMappedMemory, 0L,
                    frame.getParticleVertices(), 0, frame.getParticleVertices().length);
        }
        if (frame.getLineVertices().length > 0) {
            api.writeBytes(buffer.dynamicMappedMemory, particleBytes,
                    frame.getLineVertices(), 0, frame.getLineVertices().length);
        }
        buffer.dynamicGeneration = frame.getGeneration();
        buffer.dynamicLineOffset = particleBytes;
        buffer.dynamicParticleVertexCount = frame.getParticleVertexCount();
        buffer.dynamicLineVertexCount = frame.getLineVertexCount();
        RendererStats.get().nativeDynamicGpuUpload(total);
        return buffer.dynamicParticleVertexCount + buffer.dynamicLineVertexCount;
    }

    /**
     * True only when the dynamic pipelines exist and the slot holds a buffer with at least one
     * particle or line vertex; record uses it to decide whether to open the pass without terrain.
     */
    boolean hasDynamicFrame(int frameIndex) {
        FrameBuffer buffer = frameBuffers[frameIndex % frameBuffers.length];
        return isDynamicReady() && buffer.dynamicVertexBuffer != 0L
                && (buffer.dynamicParticleVertexCount > 0 || buffer.dynamicLineVertexCount > 0);
    }

    /**
     * Records one render pass into the chosen framebuffer: terrain opaque then translucent, then
     * dynamic particles then lines, all under one pushed matrix. Nothing is recorded when neither
     * terrain nor dynamic content can be drawn or when targetIndex is out of range.
     */
    void record(Object commandBuffer, int targetIndex, int frameIndex, int vertexCount) throws Exception {
        boolean hasDynamic = hasDynamicFrame(frameIndex);
        // targetFramebuffers is reached only when drawing is ready or hasDynamic is true, and both
        // need active, so the array is not null there.
        if ((!isReadyForDraw() && !hasDynamic) || (vertexCount <= 0 && !hasDynamic)
                || targetIndex < 0 || targetIndex >= targetFramebuffers.length) return;
        FrameBuffer frameBuffer = frameBuffers[frameIndex % frameBuffers.length];
        // A terrain draw also needs an uploaded buffer in this slot; without one, only dynamic
        // content keeps the pass going.
        if ((frameBuffer.vertexBuffer == 0L || frameBuffer.vertexCount <= 0) && !hasDynamic) return;

        // Two VkClearValue entries of 16 bytes each. The color attachment is loaded, not cleared,
        // so entry 0 is unused; entry 1 clears depth to 1.0 and stencil to 0, the far value for
        // the LESS_OR_EQUAL depth test.
        Object clear = api.memory(32L);
        api.setFloat(clear, 16L, 1.0f);
        api.setInt(clear, 20L, 0);

        // VkRenderPassBeginInfo: render pass at 16, framebuffer at 24, render area from (0,0)
        // covering width x height, then 2 clear values at 56.
        Object begin = api.memory(64L);
        api.setInt(begin, 0L, VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO);
        api.setLong(begin, 16L, renderPass);
        api.setLong(begin, 24L, targetFramebuffers[targetIndex]);
        api.setInt(begin, 32L, 0);
        api.setInt(begin, 36L, 0);
        api.setInt(begin, 40L, width);
        api.setInt(begin, 44L, height);
        api.setInt(begin, 48L, 2);
        api.setPointer(begin, 56L, clear);
        api.callVoid("vkCmdBeginRenderPass", commandBuffer, begin, VK_SUBPASS_CONTENTS_INLINE);

        // Bound only when both textures are ready; a dynamic-only pass runs without a bound
        // descriptor set.
        if (isReadyForDraw()) {
            Object descriptorRef = api.memory(8L);
            api.setLong(descriptorRef, 0L, descriptorSet);
            api.callVoid("vkCmdBindDescriptorSets", commandBuffer,
                    VK_PIPELINE_BIND_POINT_GRAPHICS, pipelineLayout, 0, 1, descriptorRef, 0, null);
        }

        // The 4x4 float matrix is 64 bytes, matching the pipeline layout's vertex-stage push range
        // at offset 0, and is pushed once for every draw in this pass.
        Object push = api.memory(64L);
        for (int i = 0; i < 16; i++) api.setFloat(push, i * 4L, frameBuffer.reprojectionMatrix[i]);
        api.callVoid("vkCmdPushConstants", commandBuffer, pipelineLayout,
                VK_SHADER_STAGE_VERTEX_BIT, 0, 64, push);

        // vertexCount 0 means this frame has no terrain: the slot's earlier upload is not drawn.
        if (vertexCount > 0 && frameBuffer.vertexBuffer != 0L && frameBuffer.vertexCount > 0 && isReadyForDraw()) {
            // Terrain vertices start at buffer offset 0; the indirect commands in the same buffer
            // supply each pass's count and first vertex.
            Object buffers = api.memory(8L);
            api.setLong(buffers, 0L, frameBuffer.vertexBuffer);
            Object offsets = api.memory(8L);
            api.setLong(offsets, 0L, 0L);
            api.callVoid("vkCmdBindVertexBuffers", commandBuffer, 0, 1, buffers, offsets);
            // Opaque geometry is drawn first with depth writes on, so translucent geometry is
            // depth-tested against it without writing depth itself.
            if (frameBuffer.opaqueVertexCount > 0) {
                api.callVoid("vkCmdBindPipeline", commandBuffer,
                        VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline);
                // Stride 16 is one VkDrawIndirectCommand, and drawCount 1 reads only the command
                // at the given offset.
                api.callVoid("vkCmdDrawIndirect", commandBuffer, frameBuffer.vertexBuffer,
                        frameBuffer.opaqueIndirectOffset, 1, 16);
            }
            if (frameBuffer.translucentVertexCount > 0) {
                api.callVoid("vkCmdBindPipeline", commandBuffer,
                        VK_PIPELINE_BIND_POINT_GRAPHICS, translucentPipeline);
                api.callVoid("vkCmdDrawIndirect", commandBuffer, frameBuffer.vertexBuffer,
                        frameBuffer.translucentIndirectOffset, 1, 16);
                if (!translucentDrawAnnounced) {
                    translucentDrawAnnounced = true;
                    System.out.println("[Vulcanizator] Native translucent Vulkan terrain pass ACTIVE (depth-tested alpha blend, no depth write, vkCmdDrawIndirect)");
                }
            }
        }
        // Drawn after terrain so particles and lines test against terrain depth; their pipelines
        // blend and do not write depth.
        if (hasDynamic) {
            Object buffers = api.memory(8L);
            api.setLong(buffers, 0L, frameBuffer.dynamicVertexBuffer);
            Object offsets = api.memory(8L);
            api.setLong(offsets, 0L, 0L);
            api.callVoid("vkCmdBindVertexBuffers", commandBuffer, 0, 1, buffers, offsets);
            if (frameBuffer.dynamicParticleVertexCount > 0) {
                api.callVoid("vkCmdBindPipeline", commandBuffer,
                        VK_PIPELINE_BIND_POINT_GRAPHICS, dynamicParticlePipeline);
                api.callVoid("vkCmdDraw", commandBuffer, frameBuffer.dynamicParticleVertexCount, 1, 0, 0);
                RendererStats.get().nativeParticleFrame(frameBuffer.dynamicParticleVertexCount);
            }
            if (frameBuffer.dynamicLineVertexCount > 0) {
                // Rebinding at the line offset lets the line draw start at vertex 0 instead of
                // passing a firstVertex.
                api.setLong(offsets, 0L, frameBuffer.dynamicLineOffset);
                api.callVoid("vkCmdBindVertexBuffers", commandBuffer, 0, 1, buffers, offsets);
                api.callVoid("vkCmdBindPipeline", commandBuffer,
                        VK_PIPELINE_BIND_POINT_GRAPHICS, dynamicLinePipeline);
                api.callVoid("vkCmdDraw", commandBuffer, frameBuffer.dynamicLineVertexCount, 1, 0, 0);
                RendererStats.get().nativeSelectionFrame(frameBuffer.dynamicLineVertexCount);
            }
            if (!dynamicDrawAnnounced) {
                dynamicDrawAnnounced = true;
                System.out.println("[Vulcanizator] Native Vulkan dynamic scene pass ACTIVE (particles + block selection, depth-tested alpha/line batching)");
            }
        }
        api.callVoid("vkCmdEndRenderPass", commandBuffer);
        if (!drawAnnounced) {
            drawAnnounced = true;
            System.out.println("[Vulcanizator] First native terrain vkCmdDrawIndirect submitted: " + vertexCount
                    + " vertices (opaque/cutout + translucent two-pass pipeline)");
        }
    }

    boolean isActive() { return active; }

    /**
     * Needs all terrain pipeline handles plus both texture descriptors; clearing either texture or
     * tearing down targets makes this false and stops terrain recording.
     */
    boolean isReadyForDraw() {
        return active && pipeline != 0L && translucentPipeline != 0L
                && atlasDescriptorReady && lightmapDescriptorReady && descriptorSet != 0L;
    }

    /**
     * Independent of the texture descriptors, so dynamic content can be drawn before the atlas or
     * lightmap is bound.
     */
    boolean isDynamicReady() {
        return dynamicGraphicsEnabled && active && dynamicParticlePipeline != 0L
                && dynamicLinePipeline != 0L && dynamicVertexShader != 0L
                && dynamicFragmentShader != 0L;
    }

    /**
     * Points descriptor binding 0 at a view of the given image. An inactive pass or handle 0 only
     * clears the binding. Binding the image already bound does nothing; any other image gets a
     * fresh view after the old view is destroyed.
     */
    void bindAtlasImage(long imageHandle, int format) throws Exception {
        if (!active || imageHandle == 0L) {
            clearAtlasImage();
            return;
        }
        if (atlasDescriptorReady && boundAtlasImage == imageHandle && atlasView != 0L) return;
        clearAtlasImage();

        atlasView = createImageView(imageHandle, format, VK_IMAGE_ASPECT_COLOR_BIT);
        updateImageDescriptor(0, atlasSampler, atlasView);
        boundAtlasImage = imageHandle;
        atlasDescriptorReady = true;
        if (!descriptorAnnounced) {
            descriptorAnnounced = true;
            System.out.println("[Vulcanizator] Native terrain atlas descriptor ready (set=0 binding=0 combined image sampler)");
        }
    }

    /**
     * Same as bindAtlasImage for binding 1, using the linear clamp-to-edge sampler.
     */
    void bindLightmapImage(long imageHandle, int format) throws Exception {
        if (!active || imageHandle == 0L) {
            clearLightmapImage();
            return;
        }
        if (lightmapDescriptorReady && boundLightmapImage == imageHandle && lightmapView != 0L) return;
        clearLightmapImage();

        lightmapView = createImageView(imageHandle, format, VK_IMAGE_ASPECT_COLOR_BIT);
        updateImageDescriptor(1, lightmapSampler, lightmapView);
        boundLightmapImage = imageHandle;
        lightmapDescriptorReady = true;
        if (!lightmapDescriptorAnnounced) {
            lightmapDescriptorAnnounced = true;
            System.out.println("[Vulcanizator] Native terrain lightmap descriptor ready (set=0 binding=1 combined image sampler)");
        }
    }

    /**
     * Writes one combined image sampler into the set. VkDescriptorImageInfo holds sampler, view
     * and the layout the image must be in when sampled; VkWriteDescriptorSet targets dstBinding,
     * array element 0 and one descriptor.
     */
    private void updateImageDescriptor(int binding, long sampler, long imageView) throws Exception {
        Object imageInfo = api.memory(24L);
        api.setLong(imageInfo, 0L, sampler);
        api.setLong(imageInfo, 8L, imageView);
        api.setInt(imageInfo, 16L, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);

        Object write = api.memory(64L);
        api.setInt(write, 0L, VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET);
        api.setLong(write, 16L, descriptorSet);
        api.setInt(write, 24L, binding);
        api.setInt(write, 28L, 0);
        api.setInt(write, 32L, 1);
        api.setInt(write, 36L, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        api.setPointer(write, 40L, imageInfo);
        api.callVoid("vkUpdateDescriptorSets", device, 1, write, 0, null);
    }

    /**
     * The descriptor still names the destroyed view afterwards; the cleared ready flag keeps
     * isReadyForDraw false until a new bind rewrites it.
     */
    void clearAtlasImage() {
        atlasDescriptorReady = false;
        boundAtlasImage = 0L;
        if (atlasView != 0L) {
            safeVoid("vkDestroyImageView", device, atlasView, null);
            atlasView = 0L;
        }
    }

    void clearLightmapImage() {
        lightmapDescriptorReady = false;
        boundLightmapImage = 0L;
        if (lightmapView != 0L) {
            safeVoid("vkDestroyImageView", device, lightmapView, null);
            lightmapView = 0L;
        }
    }

    /**
     * Turns the pass off after a failure during a frame: targets are destroyed and the registry
     * runtime is disabled, but per-slot vertex buffers are kept until destroy.
     */
    void disableRuntime(Throwable t) {
        destroyRenderTargets();
        TerrainMeshRegistry.setRuntimeEnabled(false);
        RendererStats.get().terrainFailure();
        RendererStats.get().terrainBackend("disabled: runtime terrain pass failure");
        System.err.println("[Vulcanizator] Native terrain pass disabled safely; Vulkan presentation continues: " + t);
    }

    /**
     * Full teardown. Each helper resets handles to 0, so a second call makes no destroy calls for
     * objects already released.
     */
    void destroy() {
        destroyRenderTargets();
        for (FrameBuffer buffer : frameBuffers) {
            destroyVertexBuffer(buffer);
            destroyDynamicVertexBuffer(buffer);
        }
    }

    /**
     * VkImageViewCreateInfo with the image at 24, 2D type and format, and a subresource range at
     * 56 of the given aspect covering only mip level 0 and array layer 0.
     */
    private long createImageView(long image, int format, int aspect) throws Exception {
        Object info = api.memory(80L);
        api.setInt(info, 0L, VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO);
        api.setLong(info, 24L, image);
        api.setInt(info, 32L, VK_IMAGE_VIEW_TYPE_2D);
        api.setInt(info, 36L, format);
        api.setInt(info, 56L, aspect);
        api.setInt(info, 60L, 0);
        api.setInt(info, 64L, 1);
        api.setInt(info, 68L, 0);
        api.setInt(info, 72L, 1);
        Object outView = api.memory(8L);
        check(api.callInt("vkCreateImageView", device, info, null, outView),
                "vkCreateImageView(terrain offscreen)");
        return require(api.getLong(outView, 0L), "terrain offscreen image view");
    }

    /**
     * One subpass with color attachment 0 and depth attachment 1. Color is loaded and stored, so
     * terrain draws over whatever the image already holds, and its layout is
     * COLOR_ATTACHMENT_OPTIMAL before and after, so the image must already be in that layout.
     * Depth is cleared each pass and discarded afterwards.
     */
    private long createRenderPass(int colorFormat, int depthFormat) throws Exception {
        Object attachments = api.memory(72L);
        api.setInt(attachments, 4L, colorFormat);
        api.setInt(attachments, 8L, VK_SAMPLE_COUNT_1_BIT);
        api.setInt(attachments, 12L, VK_ATTACHMENT_LOAD_OP_LOAD);
        api.setInt(attachments, 16L, VK_ATTACHMENT_STORE_OP_STORE);
        api.setInt(attachments, 20L, VK_ATTACHMENT_LOAD_OP_DONT_CARE);
        api.setInt(attachments, 24L, VK_ATTACHMENT_STORE_OP_DONT_CARE);
        api.setInt(attachments, 28L, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
        api.setInt(attachments, 32L, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

        // Second VkAttachmentDescription, 36 bytes after the first.
        long attachment2 = 36L;
        api.setInt(attachments, attachment2 + 4L, depthFormat);
        api.setInt(attachments, attachment2 + 8L, VK_SAMPLE_COUNT_1_BIT);
        api.setInt(attachments, attachment2 + 12L, VK_ATTACHMENT_LOAD_OP_CLEAR);
        api.setInt(attachments, attachment2 + 16L, VK_ATTACHMENT_STORE_OP_DONT_CARE);
        api.setInt(attachments, attachment2 + 20L, VK_ATTACHMENT_LOAD_OP_DONT_CARE);
        api.setInt(attachments, attachment2 + 24L, VK_ATTACHMENT_STORE_OP_DONT_CARE);
        api.setInt(attachments, attachment2 + 28L, VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
        api.setInt(attachments, attachment2 + 32L, VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);

        Object colorRef = api.memory(8L);
        api.setInt(colorRef, 0L, 0);
        api.setInt(colorRef, 4L, VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);
        Object depthRef = api.memory(8L);
        api.setInt(depthRef, 0L, 1);
        api.setInt(depthRef, 4L, VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL);

        // VkSubpassDescription: bind point at 4, one color reference at 24/32 and the depth
        // reference at 48; no input or resolve attachments.
        Object subpass = api.memory(72L);
        api.setInt(subpass, 4L, VK_PIPELINE_BIND_POINT_GRAPHICS);
        api.setInt(subpass, 24L, 1);
        api.setPointer(subpass, 32L, colorRef);
        api.setPointer(subpass, 48L, depthRef);

        // Two attachments and one subpass; no subpass dependencies are given.
        Object info = api.memory(64L);
        api.setInt(info, 0L, VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO);
        api.setInt(info, 20L, 2);
        api.setPointer(info, 24L, attachments);
        api.setInt(info, 32L, 1);
        api.setPointer(info, 40L, subpass);
        Object outPass = api.memory(8L);
        check(api.callInt("vkCreateRenderPass", device, info, null, outPass),
                "vkCreateRenderPass(terrain offscreen)");
        return require(api.getLong(outPass, 0L), "terrain offscreen render pass");
    }

    /**
     * Builds the descriptor set layout with two fragment-stage combined image samplers (binding 0
     * atlas, binding 1 lightmap), the two samplers, a pool sized for exactly one set of two such
     * descriptors, and the set itself. The set is never freed on its own; destroying the pool
     * releases it.
     */
    private void createDescriptorResources() throws Exception {
        Object bindings = api.memory(48L); // two ABI bindings, each 24 bytes.
        writeDescriptorBinding(bindings, 0L, 0);
        writeDescriptorBinding(bindings, 24L, 1);
        Object layoutInfo = api.memory(40L);
        api.setInt(layoutInfo, 0L, VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO);
        api.setInt(layoutInfo, 20L, 2);
        api.setPointer(layoutInfo, 24L, bindings);
        Object outHandle = api.memory(8L);
        check(api.callInt("vkCreateDescriptorSetLayout", device, layoutInfo, null, outHandle),
                "vkCreateDescriptorSetLayout(terrain atlas+lightmap)");
        descriptorSetLayout = require(api.getLong(outHandle, 0L), "terrain descriptor set layout");
        // The atlas uses nearest filtering with repeat addressing; the lightmap uses linear
        // filtering clamped to the edge.
        atlasSampler = createSampler(VK_FILTER_NEAREST, VK_SAMPLER_ADDRESS_MODE_REPEAT,
                "terrain atlas");
        lightmapSampler = createSampler(VK_FILTER_LINEAR, VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE,
                "terrain lightmap");

        Object poolSizes = api.memory(8L);
        api.setInt(poolSizes, 0L, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        api.setInt(poolSizes, 4L, 2);
        Object poolInfo = api.memory(40L);
        api.setInt(poolInfo, 0L, VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO);
        api.setInt(poolInfo, 20L, 1);
        api.setInt(poolInfo, 24L, 1);
        api.setPointer(poolInfo, 32L, poolSizes);
        // outHandle is reused, so it is zeroed before each create call; a call that leaves it
        // unwritten then fails in require instead of returning the previous handle.
        api.setLong(outHandle, 0L, 0L);
        check(api.callInt("vkCreateDescriptorPool", device, poolInfo, null, outHandle),
                "vkCreateDescriptorPool(terrain atlas+lightmap)");
        descriptorPool = require(api.getLong(outHandle, 0L), "terrain descriptor pool");

        Object setLayouts = api.memory(8L);
        api.setLong(setLayouts, 0L, descriptorSetLayout);
        Object allocInfo = api.memory(40L);
        api.setInt(allocInfo, 0L, VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO);
        api.setLong(allocInfo, 16L, descriptorPool);
        api.setInt(allocInfo, 24L, 1);
        api.setPointer(allocInfo, 32L, setLayouts);
        api.setLong(outHandle, 0L, 0L);
        check(api.callInt("vkAllocateDescriptorSets", device, allocInfo, outHandle),
                "vkAllocateDescriptorSets(terrain atlas+lightmap)");
        descriptorSet = require(api.getLong(outHandle, 0L), "terrain descriptor set");
    }

    /**
     * One 24-byte VkDescriptorSetLayoutBinding: binding number, type, count 1 and fragment stage;
     * the immutable-sampler pointer at 16 is not written.
     */
    private void writeDescriptorBinding(Object bindings, long offset, int binding) throws Exception {
        api.setInt(bindings, offset, binding);
        api.setInt(bindings, offset + 4L, VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER);
        api.setInt(bindings, offset + 8L, 1);
        api.setInt(bindings, offset + 12L, VK_SHADER_STAGE_FRAGMENT_BIT);
    }

    /**
     * maxLod 0 limits sampling to mip level 0.
     */
    private long createSampler(int filter, int addressMode, String label) throws Exception {
        // Every scalar field of VkSamplerCreateInfo is written explicitly.
        Object info = api.memory(80L);
        api.setInt(info, 0L, VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO);
        api.setInt(info, 20L, filter);                                  // 20-23: magFilter
        api.setInt(info, 24L, filter);                                  // 24-27: minFilter
        api.setInt(info, 28L, VK_SAMPLER_MIPMAP_MODE_NEAREST);          // 28-31: mipmapMode
        api.setInt(info, 32L, addressMode);                             // 32-35: U
        api.setInt(info, 36L, addressMode);                             // 36-39: V
        api.setInt(info, 40L, addressMode);                             // 40-43: W
        api.setFloat(info, 44L, 0.0f);                                  // 44-47: mipLodBias
        api.setInt(info, 48L, 0);                                       // 48-51: anisotropy off
        api.setFloat(info, 52L, 1.0f);                                  // 52-55: max anisotropy
        api.setInt(info, 56L, 0);                                       // 56-59: compare off
        api.setInt(info, 60L, VK_COMPARE_OP_NEVER);                     // 60-63: compareOp
        api.setFloat(info, 64L, 0.0f);                                  // 64-67: minLod
        api.setFloat(info, 68L, 0.0f);                                  // 68-71: maxLod
        api.setInt(info, 72L, VK_BORDER_COLOR_FLOAT_TRANSPARENT_BLACK); // 72-75: borderColor
        api.setInt(info, 76L, 0);                                       // unnormalized coordinates off
        Object outSampler = api.memory(8L);
        check(api.callInt("vkCreateSampler", device, info, null, outSampler),
                "vkCreateSampler(" + label + ")");
        return require(api.getLong(outSampler, 0L), label + " sampler");
    }

    /**
     * One set layout and one push constant range of 64 bytes at offset 0 for the vertex stage,
     * shared by the terrain and dynamic pipelines.
     */
    private long createPipelineLayout() throws Exception {
        Object setLayoutArray = api.memory(8L);
        api.setLong(setLayoutArray, 0L, descriptorSetLayout);
        Object pushRange = api.memory(12L);
        api.setInt(pushRange, 0L, VK_SHADER_STAGE_VERTEX_BIT);
        api.setInt(pushRange, 4L, 0);
        api.setInt(pushRange, 8L, 64);

        Object info = api.memory(48L);
        api.setInt(info, 0L, VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO);
        api.setInt(info, 20L, 1);
        api.setPointer(info, 24L, setLayoutArray);
        api.setInt(info, 32L, 1);
        api.setPointer(info, 40L, pushRange);
        Object outLayout = api.memory(8L);
        check(api.callInt("vkCreatePipelineLayout", device, info, null, outLayout),
                "vkCreatePipelineLayout(terrain textured)");
        return require(api.getLong(outLayout, 0L), "terrain pipeline layout");
    }

    /**
     * Loads SPIR-V from the class path. The check requires at least 20 bytes (the header size), a
     * length that is a multiple of 4, and the SPIR-V magic number as the first little-endian word;
     * codeSize goes at 24 and pCode at 32.
     */
    private long createShaderModule(String resource) throws Exception {
        byte[] code = readResource(resource);
        if (code.length < 20 || (code.length & 3) != 0
                || (code[0] & 0xff) != 0x03 || (code[1] & 0xff) != 0x02
                || (code[2] & 0xff) != 0x23 || (code[3] & 0xff) != 0x07) {
            throw new IllegalStateException("Invalid SPIR-V resource " + resource);
        }
        Object codeBuffer = api.memory(code.length);
        api.writeBytes(codeBuffer, 0L, code, 0, code.length);
        Object info = api.memory(40L);
        api.setInt(info, 0L, VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO);
        api.setLong(info, 24L, code.length);
        api.setPointer(info, 32L, codeBuffer);
        Object outModule = api.memory(8L);
        check(api.callInt("vkCreateShaderModule", device, info, null, outModule),
                "vkCreateShaderModule(" + resource + ")");
        return require(api.getLong(outModule, 0L), "terrain shader module");
    }

    /**
     * Terrain pipeline. The translucent variant swaps the fragment shader, turns depth writes off
     * and enables alpha blending; every other setting matches the opaque one.
     */
    private long createGraphicsPipeline(boolean translucent) throws Exception {
        Object mainName = api.cString("main");
        Object stages = api.memory(96L);
        writeShaderStage(stages, 0L, VK_SHADER_STAGE_VERTEX_BIT,
                vertexShader, mainName);
        writeShaderStage(stages, 48L, VK_SHADER_STAGE_FRAGMENT_BIT,
                translucent ? translucentFragmentShader : fragmentShader, mainName);

        // Vertex layout: two vec4 at 0 and 16 and two vec2 at 32 and 40, all from binding 0, so
        // TerrainFrameData.VERTEX_STRIDE must be at least 48 bytes.
        Object binding = api.memory(12L);
        api.setInt(binding, 0L, 0);
        api.setInt(binding, 4L, TerrainFrameData.VERTEX_STRIDE);
        api.setInt(binding, 8L, VK_VERTEX_INPUT_RATE_VERTEX);
        Object attributes = api.memory(4L * 16L);
        writeAttribute(attributes, 0L, 0, 0, VK_FORMAT_R32G32B32A32_SFLOAT, 0);
        writeAttribute(attributes, 16L, 1, 0, VK_FORMAT_R32G32B32A32_SFLOAT, 16);
        writeAttribute(attributes, 32L, 2, 0, VK_FORMAT_R32G32_SFLOAT, 32);
        writeAttribute(attributes, 48L, 3, 0, VK_FORMAT_R32G32_SFLOAT, 40);

        Object vertexInput = api.memory(48L);
        api.setInt(vertexInput, 0L, VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO);
        api.setInt(vertexInput, 20L, 1);
        api.setPointer(vertexInput, 24L, binding);
        api.setInt(vertexInput, 32L, 4);
        api.setPointer(vertexInput, 40L, attributes);

        Object inputAssembly = api.memory(32L);
        api.setInt(inputAssembly, 0L, VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO);
        api.setInt(inputAssembly, 20L, VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST);

        // Viewport and scissor are fixed at the current width and height with no dynamic state, so
        // the pipelines must be rebuilt when the target size changes.
        Object viewport = api.memory(24L);
        api.setFloat(viewport, 0L, 0.0f);
        api.setFloat(viewport, 4L, 0.0f);
        api.setFloat(viewport, 8L, width);
        api.setFloat(viewport, 12L, height);
        api.setFloat(viewport, 16L, 0.0f);
        api.setFloat(viewport, 20L, 1.0f);
        Object scissor = api.memory(16L);
        api.setInt(scissor, 0L, 0);
        api.setInt(scissor, 4L, 0);
        api.setInt(scissor, 8L, width);
        api.setInt(scissor, 12L, height);
        Object viewportState = api.memory(48L);
        api.setInt(viewportState, 0L, VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO);
        api.setInt(viewportState, 20L, 1);
        api.setPointer(viewportState, 24L, viewport);
        api.setInt(viewportState, 32L, 1);
        api.setPointer(viewportState, 40L, scissor);

        // Fill mode, no culling, and line width 1.0 at offset 56.
        Object raster = api.memory(64L);
        api.setInt(raster, 0L, VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO);
        api.setInt(raster, 28L, VK_POLYGON_MODE_FILL);
        api.setInt(raster, 32L, VK_CULL_MODE_NONE);
        api.setInt(raster, 36L, VK_FRONT_FACE_COUNTER_CLOCKWISE);
        api.setFloat(raster, 56L, 1.0f);
        Object multisample = api.memory(48L);
        api.setInt(multisample, 0L, VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO);
        api.setInt(multisample, 20L, VK_SAMPLE_COUNT_1_BIT);

        // Depth test is on at 20, depth write at 24 only for the opaque pipeline, and
        // LESS_OR_EQUAL lets geometry at exactly the same depth still pass.
        Object depth = api.memory(104L);
        api.setInt(depth, 0L, VK_STRUCTURE_TYPE_PIPELINE_DEPTH_STENCIL_STATE_CREATE_INFO);
        api.setInt(depth, 20L, 1);
        api.setInt(depth, 24L, translucent ? 0 : 1);
        api.setInt(depth, 28L, VK_COMPARE_OP_LESS_OR_EQUAL);

        // Blend enable, color src/dst factors and op, alpha src/dst factors and op, then the write
        // mask. Color becomes src*a + dst*(1-a) and alpha src + dst*(1-a); the factors have no
        // effect while blending is off.
        Object blend = api.memory(32L);
        api.setInt(blend, 0L, translucent ? 1 : 0);
        api.setInt(blend, 4L, VK_BLEND_FACTOR_SRC_ALPHA);
        api.setInt(blend, 8L, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        api.setInt(blend, 12L, VK_BLEND_OP_ADD);
        api.setInt(blend, 16L, VK_BLEND_FACTOR_ONE);
        api.setInt(blend, 20L, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        api.setInt(blend, 24L, VK_BLEND_OP_ADD);
        api.setInt(blend, 28L, VK_COLOR_COMPONENT_RGBA_BITS);
        Object colorBlend = api.memory(56L);
        api.setInt(colorBlend, 0L, VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO);
        api.setInt(colorBlend, 28L, 1);
        api.setPointer(colorBlend, 32L, blend);

        // VkGraphicsPipelineCreateInfo: two stages, state pointers, layout at 104, render pass at
        // 112, subpass 0 and no base pipeline (-1 index); the tessellation and dynamic state
        // pointers are left unset.
        Object pipelineInfo = api.memory(144L);
        api.setInt(pipelineInfo, 0L, VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO);
        api.setInt(pipelineInfo, 20L, 2);
        api.setPointer(pipelineInfo, 24L, stages);
        api.setPointer(pipelineInfo, 32L, vertexInput);
        api.setPointer(pipelineInfo, 40L, inputAssembly);
        api.setPointer(pipelineInfo, 56L, viewportState);
        api.setPointer(pipelineInfo, 64L, raster);
        api.setPointer(pipelineInfo, 72L, multisample);
        api.setPointer(pipelineInfo, 80L, depth);
        api.setPointer(pipelineInfo, 88L, colorBlend);
        api.setLong(pipelineInfo, 104L, pipelineLayout);
        api.setLong(pipelineInfo, 112L, renderPass);
        api.setInt(pipelineInfo, 120L, 0);
        api.setLong(pipelineInfo, 128L, 0L);
        api.setInt(pipelineInfo, 136L, -1);
        Object outPipeline = api.memory(8L);
        // Pipeline cache handle 0 means no cache is used.
        check(api.callInt("vkCreateGraphicsPipelines", device, 0L, 1, pipelineInfo, null, outPipeline),
                translucent ? "vkCreateGraphicsPipelines(terrain translucent)"
                        : "vkCreateGraphicsPipelines(terrain opaque/cutout)");
        return require(api.getLong(outPipeline, 0L),
                translucent ? "terrain translucent graphics pipeline"
                        : "terrain opaque graphics pipeline");
    }

    /**
     * The particle and line pipelines differ only in topology; both blend and depth-test without
     * writing depth and share the terrain pipeline layout.
     */
    private long createDynamicGraphicsPipeline(boolean lines) throws Exception {
        Object mainName = api.cString("main");
        Object stages = api.memory(96L);
        writeShaderStage(stages, 0L, VK_SHADER_STAGE_VERTEX_BIT, dynamicVertexShader, mainName);
        writeShaderStage(stages, 48L, VK_SHADER_STAGE_FRAGMENT_BIT,
                dynamicFragmentShader, mainName);

        // Three attributes (vec4, vec4, vec2 ending at byte 40) from binding 0 with stride
        // DynamicSceneFrame.VERTEX_BYTES.
        Object binding = api.memory(12L);
        api.setInt(binding, 0L, 0);
        api.setInt(binding, 4L, DynamicSceneFrame.VERTEX_BYTES);
        api.setInt(binding, 8L, VK_VERTEX_INPUT_RATE_VERTEX);
        Object attributes = api.memory(3L * 16L);
        writeAttribute(attributes, 0L, 0, 0, VK_FORMAT_R32G32B32A32_SFLOAT, 0);
        writeAttribute(attributes, 16L, 1, 0, VK_FORMAT_R32G32B32A32_SFLOAT, 16);
        writeAttribute(attributes, 32L, 2, 0, VK_FORMAT_R32G32_SFLOAT, 32);

        Object vertexInput = api.memory(48L);
        api.setInt(vertexInput, 0L, VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO);
        api.setInt(vertexInput, 20L, 1);
        api.setPointer(vertexInput, 24L, binding);
        api.setInt(vertexInput, 32L, 3);
        api.setPointer(vertexInput, 40L, attributes);

        Object inputAssembly = api.memory(32L);
        api.setInt(inputAssembly, 0L, VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO);
        api.setInt(inputAssembly, 20L,
                lines ? VK_PRIMITIVE_TOPOLOGY_LINE_LIST : VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST);

        Object viewport = api.memory(24L);
        api.setFloat(viewport, 0L, 0.0f);
        api.setFloat(viewport, 4L, 0.0f);
        api.setFloat(viewport, 8L, width);
        api.setFloat(viewport, 12L, height);
        api.setFloat(viewport, 16L, 0.0f);
        api.setFloat(viewport, 20L, 1.0f);
        Object scissor = api.memory(16L);
        api.setInt(scissor, 8L, width);
        api.setInt(scissor, 12L, height);
        Object viewportState = api.memory(48L);
        api.setInt(viewportState, 0L, VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO);
        api.setInt(viewportState, 20L, 1);
        api.setPointer(viewportState, 24L, viewport);
        api.setInt(viewportState, 32L, 1);
        api.setPointer(viewportState, 40L, scissor);

        Object raster = api.memory(64L);
        api.setInt(raster, 0L, VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO);
        api.setInt(raster, 28L, VK_POLYGON_MODE_FILL);
        api.setInt(raster, 32L, VK_CULL_MODE_NONE);
        api.setInt(raster, 36L, VK_FRONT_FACE_COUNTER_CLOCKWISE);
        api.setFloat(raster, 56L, 1.0f);
        Object multisample = api.memory(48L);
        api.setInt(multisample, 0L, VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO);
        api.setInt(multisample, 20L, VK_SAMPLE_COUNT_1_BIT);

        Object depth = api.memory(104L);
        api.setInt(depth, 0L, VK_STRUCTURE_TYPE_PIPELINE_DEPTH_STENCIL_STATE_CREATE_INFO);
        api.setInt(depth, 20L, 1);
        api.setInt(depth, 24L, 0);
        api.setInt(depth, 28L, VK_COMPARE_OP_LESS_OR_EQUAL);

        Object blend = api.memory(32L);
        api.setInt(blend, 0L, 1);
        api.setInt(blend, 4L, VK_BLEND_FACTOR_SRC_ALPHA);
        api.setInt(blend, 8L, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        api.setInt(blend, 12L, VK_BLEND_OP_ADD);
        api.setInt(blend, 16L, VK_BLEND_FACTOR_ONE);
        api.setInt(blend, 20L, VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        api.setInt(blend, 24L, VK_BLEND_OP_ADD);
        api.setInt(blend, 28L, VK_COLOR_COMPONENT_RGBA_BITS);
        Object colorBlend = api.memory(56L);
        api.setInt(colorBlend, 0L, VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO);
        api.setInt(colorBlend, 28L, 1);
        api.setPointer(colorBlend, 32L, blend);

        Object pipelineInfo = api.memory(144L);
        api.setInt(pipelineInfo, 0L, VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO);
        api.setInt(pipelineInfo, 20L, 2);
        api.setPointer(pipelineInfo, 24L, stages);
        api.setPointer(pipelineInfo, 32L, vertexInput);
        api.setPointer(pipelineInfo, 40L, inputAssembly);
        api.setPointer(pipelineInfo, 56L, viewportState);
        api.setPointer(pipelineInfo, 64L, raster);
        api.setPointer(pipelineInfo, 72L, multisample);
        api.setPointer(pipelineInfo, 80L, depth);
        api.setPointer(pipelineInfo, 88L, colorBlend);
        api.setLong(pipelineInfo, 104L, pipelineLayout);
        api.setLong(pipelineInfo, 112L, renderPass);
        api.setInt(pipelineInfo, 136L, -1);
        Object outPipeline = api.memory(8L);
        check(api.callInt("vkCreateGraphicsPipelines", device, 0L, 1, pipelineInfo, null, outPipeline),
                lines ? "vkCreateGraphicsPipelines(dynamic lines)"
                        : "vkCreateGraphicsPipelines(dynamic particles)");
        return require(api.getLong(outPipeline, 0L),
                lines ? "dynamic line pipeline" : "dynamic particle pipeline");
    }

    /**
     * Attachment order color then depth matches the render pass; one layer of width x height.
     */
    private long createFramebuffer(long colorView, long depthView) throws Exception {
        Object attachments = api.memory(16L);
        api.setLong(attachments, 0L, colorView);
        api.setLong(attachments, 8L, depthView);
        Object info = api.memory(64L);
        api.setInt(info, 0L, VK_STRUCTURE_TYPE_FRAMEBUFFER_CREATE_INFO);
        api.setLong(info, 24L, renderPass);
        api.setInt(info, 32L, 2);
        api.setPointer(info, 40L, attachments);
        api.setInt(info, 48L, width);
        api.setInt(info, 52L, height);
        api.setInt(info, 56L, 1);
        Object outFramebuffer = api.memory(8L);
        check(api.callInt("vkCreateFramebuffer", device, info, null, outFramebuffer),
                "vkCreateFramebuffer(terrain offscreen)");
        return require(api.getLong(outFramebuffer, 0L), "terrain offscreen framebuffer");
    }

    /**
     * Reuses the slot's buffer when it is large enough; otherwise it destroys it and creates one
     * of at least 4096 bytes rounded up to a power of two, so growing from 5000 to 9000 bytes
     * moves from 8192 to 16384. Old contents are not copied; prepareFrame writes all of them after
     * this call.
     */
    private void ensureVertexBuffer(FrameBuffer buffer, long requiredSize) throws Exception {
        if (buffer.vertexBuffer != 0L && buffer.capacity >= requiredSize) return;
        destroyVertexBuffer(buffer);
        long newCapacity = Math.max(4096L, nextPowerOfTwo(requiredSize));

        Object bufferInfo = api.memory(56L);
        api.setInt(bufferInfo, 0L, VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO);
        api.setLong(bufferInfo, 24L, newCapacity);
        // Vertex and indirect usage together let one buffer serve both vkCmdBindVertexBuffers and
        // vkCmdDrawIndirect.
        api.setInt(bufferInfo, 32L, VK_BUFFER_USAGE_VERTEX_BUFFER_BIT
                | VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT);
        api.setInt(bufferInfo, 36L, VK_SHARING_MODE_EXCLUSIVE);
        Object outHandle = api.memory(8L);
        check(api.callInt("vkCreateBuffer", device, bufferInfo, null, outHandle),
                "vkCreateBuffer(terrain vertices)");
        buffer.vertexBuffer = require(api.getLong(outHandle, 0L), "terrain vertex buffer");

        // VkMemoryRequirements holds size at 0 and memoryTypeBits at 16; the allocation covers
        // whichever is larger, the requested capacity or the driver's required size.
        Object requirements = api.memory(24L);
        api.callVoid("vkGetBufferMemoryRequirements", device, buffer.vertexBuffer, requirements);
        long allocationSize = Math.max(newCapacity, api.getLong(requirements, 0L));
        int memoryTypeBits = api.getInt(requirements, 16L);
        Object memProps = api.memory(544L);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, memProps);
        int memoryType = findMemoryType(memProps, memoryTypeBits,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);

        Object allocInfo = api.memory(32L);
        api.setInt(allocInfo, 0L, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
        api.setLong(allocInfo, 16L, allocationSize);
        api.setInt(allocInfo, 24L, memoryType);
        api.setLong(outHandle, 0L, 0L);
        check(api.callInt("vkAllocateMemory", device, allocInfo, null, outHandle),
                "vkAllocateMemory(terrain vertices)");
        buffer.memory = require(api.getLong(outHandle, 0L), "terrain vertex memory");
        check(api.callInt("vkBindBufferMemory", device, buffer.vertexBuffer, buffer.memory, 0L),
                "vkBindBufferMemory(terrain vertices)");

        Object mapped = api.memory(8L);
        // The whole capacity stays mapped until destroyVertexBuffer, so uploads write through
        // mappedMemory without mapping each frame.
        check(api.callInt("vkMapMemory", device, buffer.memory, 0L, newCapacity, 0, mapped),
                "vkMapMemory(terrain vertices)");
        buffer.mappedMemory = api.getPointer(mapped, 0L);
        if (buffer.mappedMemory == null) throw new IllegalStateException("Mapped terrain vertex memory is NULL");
        buffer.capacity = newCapacity;
    }

    /**
     * Same scheme as ensureVertexBuffer for the particle/line buffer, with vertex usage only.
     */
    private void ensureDynamicVertexBuffer(FrameBuffer buffer, long requiredSize) throws Exception {
        if (buffer.dynamicVertexBuffer != 0L && buffer.dynamicCapacity >= requiredSize) return;
        destroyDynamicVertexBuffer(buffer);
        long newCapacity = Math.max(4096L, nextPowerOfTwo(requiredSize));
        Object bufferInfo = api.memory(56L);
        api.setInt(bufferInfo, 0L, VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO);
        api.setLong(bufferInfo, 24L, newCapacity);
        api.setInt(bufferInfo, 32L, VK_BUFFER_USAGE_VERTEX_BUFFER_BIT);
        api.setInt(bufferInfo, 36L, VK_SHARING_MODE_EXCLUSIVE);
        Object outHandle = api.memory(8L);
        check(api.callInt("vkCreateBuffer", device, bufferInfo, null, outHandle),
                "vkCreateBuffer(dynamic scene)");
        buffer.dynamicVertexBuffer = require(api.getLong(outHandle, 0L), "dynamic vertex buffer");
        Object requirements = api.memory(24L);
        api.callVoid("vkGetBufferMemoryRequirements", device,
                buffer.dynamicVertexBuffer, requirements);
        long allocationSize = Math.max(newCapacity, api.getLong(requirements, 0L));
        int memoryTypeBits = api.getInt(requirements, 16L);
        Object memProps = api.memory(544L);
        api.callVoid("vkGetPhysicalDeviceMemoryProperties", physicalDevice, memProps);
        int memoryType = findMemoryType(memProps, memoryTypeBits,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
        Object allocInfo = api.memory(32L);
        api.setInt(allocInfo, 0L, VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO);
        api.setLong(allocInfo, 16L, allocationSize);
        api.setInt(allocInfo, 24L, memoryType);
        api.setLong(outHandle, 0L, 0L);
        check(api.callInt("vkAllocateMemory", device, allocInfo, null, outHandle),
                "vkAllocateMemory(dynamic scene)");
        buffer.dynamicMemory = require(api.getLong(outHandle, 0L), "dynamic vertex memory");
        check(api.callInt("vkBindBufferMemory", device, buffer.dynamicVertexBuffer,
                buffer.dynamicMemory, 0L), "vkBindBufferMemory(dynamic scene)");
        Object mapped = api.memory(8L);
        check(api.callInt("vkMapMemory", device, buffer.dynamicMemory,
                0L, newCapacity, 0, mapped), "vkMapMemory(dynamic scene)");
        buffer.dynamicMappedMemory = api.getPointer(mapped, 0L);
        if (buffer.dynamicMappedMemory == null) {
            throw new IllegalStateException("Mapped dynamic scene memory is NULL");
        }
        buffer.dynamicCapacity = newCapacity;
    }

    /**
     * Rounds up to a multiple of 16: 1000 becomes 1008, and 1008 stays 1008.
     */
    private static long align16(long value) {
        return (value + 15L) & ~15L;
    }

    /**
     * Lowest byte first, so 0x01020304 is stored as 04 03 02 01.
     */
    private static void writeIntLittleEndian(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Returns the first memory type index allowed by typeBits whose flags contain every required
     * flag. The properties struct starts with the type count, followed by 8-byte entries whose
     * first int is the property flags. Example: typeBits 0b110, where type 1 lacks HOST_COHERENT
     * and type 2 has both flags, gives 2.
     */
    private int findMemoryType(Object memProps, int typeBits, int requiredFlags) throws Exception {
        int count = api.getInt(memProps, 0L);
        for (int i = 0; i < count && i < 32; i++) {
            int flags = api.getInt(memProps, 4L + i * 8L);
            if ((typeBits & (1 << i)) != 0 && (flags & requiredFlags) == requiredFlags) return i;
        }
        throw new IllegalStateException("No host-visible coherent memory for terrain vertices");
    }

    /**
     * Releases every object created by createOffscreenResources: framebuffers before the render
     * pass, pipelines before their layout, and the pool before the set layout. Each destroy goes
     * through safeVoid, so one failed call does not stop the rest. Per-slot vertex buffers are
     * kept.
     */
    private void destroyRenderTargets() {
        // Cleared first so the ready checks fail while handles are being released.
        active = false;
        clearAtlasImage();
        clearLightmapImage();
        if (targetFramebuffers != null) {
            for (long framebuffer : targetFramebuffers) {
                if (framebuffer != 0L) safeVoid("vkDestroyFramebuffer", device, framebuffer, null);
            }
        }
        targetFramebuffers = null;
        if (pipeline != 0L) safeVoid("vkDestroyPipeline", device, pipeline, null);
        if (translucentPipeline != 0L) safeVoid("vkDestroyPipeline", device,
                translucentPipeline, null);
        if (dynamicParticlePipeline != 0L) safeVoid("vkDestroyPipeline", device,
                dynamicParticlePipeline, null);
        if (dynamicLinePipeline != 0L) safeVoid("vkDestroyPipeline", device,
                dynamicLinePipeline, null);
        if (pipelineLayout != 0L) safeVoid("vkDestroyPipelineLayout", device, pipelineLayout, null);
        if (descriptorPool != 0L) safeVoid("vkDestroyDescriptorPool", device, descriptorPool, null);
        if (atlasSampler != 0L) safeVoid("vkDestroySampler", device, atlasSampler, null);
        if (lightmapSampler != 0L) safeVoid("vkDestroySampler", device, lightmapSampler, null);
        if (descriptorSetLayout != 0L) safeVoid("vkDestroyDescriptorSetLayout", device, descriptorSetLayout, null);
        descriptorSetLayout = 0L;
        lightmapSampler = 0L;
        atlasSampler = 0L;
        descriptorPool = 0L;
        // The set was freed together with its pool, so its handle is only zeroed.
        descriptorSet = 0L;
        atlasDescriptorReady = false;
        lightmapDescriptorReady = false;
        if (renderPass != 0L) safeVoid("vkDestroyRenderPass", device, renderPass, null);
        if (vertexShader != 0L) safeVoid("vkDestroyShaderModule", device, vertexShader, null);
        if (fragmentShader != 0L) safeVoid("vkDestroyShaderModule", device, fragmentShader, null);
        if (translucentFragmentShader != 0L) safeVoid("vkDestroyShaderModule", device,
                translucentFragmentShader, null);
        if (dynamicVertexShader != 0L) safeVoid("vkDestroyShaderModule", device,
                dynamicVertexShader, null);
        if (dynamicFragmentShader != 0L) safeVoid("vkDestroyShaderModule", device,
                dynamicFragmentShader, null);
        dynamicLinePipeline = 0L;
        dynamicParticlePipeline = 0L;
        translucentPipeline = 0L;
        pipeline = 0L;
        renderPass = 0L;
        pipelineLayout = 0L;
        translucentFragmentShader = 0L;
        fragmentShader = 0L;
        vertexShader = 0L;
        dynamicFragmentShader = 0L;
        dynamicVertexShader = 0L;
        destroyViews(colorViews);
        destroyViews(depthViews);
        colorViews = null;
        depthViews = null;
    }

    private void destroyViews(long[] views) {
        if (views == null) return;
        for (long view : views) {
            if (view != 0L) safeVoid("vkDestroyImageView", device, view, null);
        }
    }

    /**
     * Unmaps before freeing, then resets the generation and counts so the next prepareDynamicFrame
     * uploads again and hasDynamicFrame reports nothing.
     */
    private void destroyDynamicVertexBuffer(FrameBuffer buffer) {
        if (buffer.dynamicMappedMemory != null && buffer.dynamicMemory != 0L) {
            safeVoid("vkUnmapMemory", device, buffer.dynamicMemory);
            buffer.dynamicMappedMemory = null;
        }
        if (buffer.dynamicVertexBuffer != 0L) {
            safeVoid("vkDestroyBuffer", device, buffer.dynamicVertexBuffer, null);
        }
        if (buffer.dynamicMemory != 0L) {
            safeVoid("vkFreeMemory", device, buffer.dynamicMemory, null);
        }
        buffer.dynamicCapacity = 0L;
        buffer.dynamicMemory = 0L;
        buffer.dynamicVertexBuffer = 0L;
        buffer.dynamicGeneration = Long.MIN_VALUE;
        buffer.dynamicLineOffset = 0L;
        buffer.dynamicParticleVertexCount = 0;
        buffer.dynamicLineVertexCount = 0;
    }

    /**
     * Unmaps, destroys and frees, then resets frameKey to Long.MIN_VALUE so prepareFrame cannot
     * match an old key against a missing buffer.
     */
    private void destroyVertexBuffer(FrameBuffer buffer) {
        if (buffer.mappedMemory != null && buffer.memory != 0L) {
            safeVoid("vkUnmapMemory", device, buffer.memory);
            buffer.mappedMemory = null;
        }
        if (buffer.vertexBuffer != 0L) safeVoid("vkDestroyBuffer", device, buffer.vertexBuffer, null);
        if (buffer.memory != 0L) safeVoid("vkFreeMemory", device, buffer.memory, null);
        buffer.capacity = 0L;
        buffer.memory = 0L;
        buffer.vertexBuffer = 0L;
        buffer.vertexCount = 0;
        buffer.opaqueVertexCount = 0;
        buffer.translucentVertexCount = 0;
        buffer.opaqueIndirectOffset = 0L;
        buffer.translucentIndirectOffset = 0L;
        buffer.frameKey = Long.MIN_VALUE;
    }

    /**
     * VkPipelineShaderStageCreateInfo of 48 bytes: stage at 20, module at 24 and entry-point name
     * at 32.
     */
    private void writeShaderStage(Object stages, long offset, int stage,
                                  long module, Object entryName) throws Exception {
        api.setInt(stages, offset, VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO);
        api.setInt(stages, offset + 20L, stage);
        api.setLong(stages, offset + 24L, module);
        api.setPointer(stages, offset + 32L, entryName);
    }

    /**
     * VkVertexInputAttributeDescription of 16 bytes: location, binding, format and offset.
     */
    private void writeAttribute(Object attributes, long offset, int location, int binding,
                                int format, int attributeOffset) throws Exception {
        api.setInt(attributes, offset, location);
        api.setInt(attributes, offset + 4L, binding);
        api.setInt(attributes, offset + 8L, format);
        api.setInt(attributes, offset + 12L, attributeOffset);
    }

    /**
     * Reads the whole class-path resource in 4096-byte chunks and closes the stream even if
     * reading fails; a missing resource throws.
     */
    private byte[] readResource(String resource) throws Exception {
        InputStream input = VulkanTerrainPipeline.class.getClassLoader().getResourceAsStream(resource);
        if (input == null) throw new IllegalStateException("Missing shader resource " + resource);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Returns the smallest power of two not below value, doubling only up to 2^31, beyond which
     * value itself is returned. 5000 gives 8192, 0 gives 1, and 3,000,000,000 stays 3,000,000,000.
     */
    private static long nextPowerOfTwo(long value) {
        long capacity = 1L;
        while (capacity < value && capacity < (1L << 31)) capacity <<= 1;
        return Math.max(value, capacity);
    }

    /**
     * Turns any VkResult other than VK_SUCCESS into an exception naming the failed call.
     */
    private static void check(int result, String operation) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException(operation + " failed with VkResult " + result);
        }
    }

    /**
     * Catches a call that reports success but leaves a null handle.
     */
    private static long require(long handle, String label) {
        if (handle == 0L) throw new IllegalStateException(label + " is NULL");
        return handle;
    }

    /**
     * Used for teardown: any Throwable from the call is discarded so cleanup continues.
     */
    private void safeVoid(String function, Object... arguments) {
        try { api.callVoid(function, arguments); }
        catch (Throwable ignored) { }
    }

    /**
     * One slot of upload state: the terrain buffer with its indirect commands and counts, the
     * dynamic particle/line buffer with its counts, and the matrix that record pushes.
     * Long.MIN_VALUE in frameKey and dynamicGeneration marks that nothing has been uploaded yet.
     */
    private static final class FrameBuffer {
        long vertexBuffer;
        long memory;
        Object mappedMemory;
        long capacity;
        long opaqueIndirectOffset;
        long translucentIndirectOffset;
        long frameKey = Long.MIN_VALUE;
        int vertexCount;
        int opaqueVertexCount;
        int translucentVertexCount;
        /**
         * Identity until a prepare call stores a real matrix for this slot.
         */
        float[] reprojectionMatrix = identityMatrix();
        long dynamicVertexBuffer;
        long dynamicMemory;
        Object dynamicMappedMemory;
        long dynamicCapacity;
        long dynamicGeneration = Long.MIN_VALUE;
        long dynamicLineOffset;
        int dynamicParticleVertexCount;
        int dynamicLineVertexCount;
    }

    /**
     * Sets diagonal entries 0, 5, 10 and 15 of a flat 4x4 array, which is the identity in row- or
     * column-major order.
     */
    private static float[] identityMatrix() {
        float[] matrix = new float[16];
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
        return matrix;
    }
}
