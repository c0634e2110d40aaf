// Stand-in for Minecraft 1.12.2's RayTraceResult: what the crosshair hit.
package net.minecraft.util.math;

/**
 * Lacks Minecraft's hitVec, sideHit and entityHit fields.
 */
public class RayTraceResult {
    public enum Type { MISS, BLOCK, ENTITY }

    public final Type typeOfHit;
    private final BlockPos blockPos;

    public RayTraceResult(Type typeOfHit, BlockPos blockPos) {
        this.typeOfHit = typeOfHit;
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
