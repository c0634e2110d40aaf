// Stand-in for Minecraft 1.12.2's IBlockState: only the selection box the mod reads.
package net.minecraft.block.state;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public interface IBlockState {
    AxisAlignedBB getSelectedBoundingBox(World world, BlockPos pos);
}
