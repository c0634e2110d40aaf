// Stand-in for Minecraft 1.12.2's World: weather, time of day and sky colours, and a world of full blocks.
package net.minecraft.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public class World {
    private static final IBlockState FULL_BLOCK = new IBlockState() {
        @Override
        public AxisAlignedBB getSelectedBoundingBox(World world, BlockPos pos) {
            return new AxisAlignedBB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        }
    };

    public float rainingStrength;
    public float thunderingStrength;
    public float celestialAngle;
    public Vec3d skyColor = new Vec3d(0.48, 0.70, 0.98);
    public Vec3d cloudColour = new Vec3d(1.0, 1.0, 1.0);

    /**
     * Ignores partialTicks; Minecraft interpolates from the previous tick.
     */
    public float getRainStrength(float partialTicks) {
        return rainingStrength;
    }

    public float getThunderStrength(float partialTicks) {
        return thunderingStrength * getRainStrength(partialTicks);
    }

    public float getCelestialAngle(float partialTicks) {
        return celestialAngle;
    }

    public Vec3d getSkyColor(Entity entity, float partialTicks) {
        return skyColor;
    }

    public Vec3d getCloudColour(float partialTicks) {
        return cloudColour;
    }

    /**
     * Every position is a full cube here; Minecraft returns the placed block.
     */
    public IBlockState getBlockState(BlockPos pos) {
        return FULL_BLOCK;
    }
}
