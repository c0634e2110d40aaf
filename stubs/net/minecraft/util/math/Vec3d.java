// Stand-in for Minecraft 1.12.2's Vec3d: only the members the mod reads.
package net.minecraft.util.math;

public class Vec3d {
    public final double x;
    public final double y;
    public final double z;

    /**
     * Keeps -0.0; Minecraft's constructor turns it into 0.0.
     */
    public Vec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
