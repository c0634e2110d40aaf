// Stand-in for Minecraft 1.12.2's ChunkRenderContainer: the chunks of one frame, translated relative to the camera.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.util.math.BlockPos;

public abstract class ChunkRenderContainer {
    private double viewEntityX;
    private double viewEntityY;
    private double viewEntityZ;
    protected final List<VertexBuffer> renderChunks = new ArrayList<VertexBuffer>();
    protected final List<BlockPos> renderPositions = new ArrayList<BlockPos>();

    public void initialize(double viewEntityX, double viewEntityY, double viewEntityZ) {
        this.viewEntityX = viewEntityX;
        this.viewEntityY = viewEntityY;
        this.viewEntityZ = viewEntityZ;
        renderChunks.clear();
        renderPositions.clear();
    }

    public void addRenderChunk(VertexBuffer chunkLayer, BlockPos position) {
        renderChunks.add(chunkLayer);
        renderPositions.add(position);
    }

    /**
     * Takes a position instead of the game's RenderChunk; the translation is still position minus
     * camera, e.g. chunk x 0 with camera x 8 gives -8.
     */
    public void preRenderChunk(BlockPos position) {
        GlStateManager.translate((float) (position.getX() - viewEntityX),
                (float) (position.getY() - viewEntityY), (float) (position.getZ() - viewEntityZ));
    }

    public abstract void renderChunkLayer();
}
