// Stand-in for Minecraft 1.12.2's Particle: position, size, colour and texture cell of one particle.
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class Particle {
    public double prevPosX;
    public double prevPosY;
    public double prevPosZ;
    public double posX;
    public double posY;
    public double posZ;
    /**
     * Fixed at 1 here; the game's constructor picks a random scale from 1 up to 2.
     */
    public float particleScale = 1.0f;
    public float particleRed = 1.0f;
    public float particleGreen = 1.0f;
    public float particleBlue = 1.0f;
    public float particleAlpha = 1.0f;
    public int particleTextureIndexX;
    public int particleTextureIndexY;

    public Particle(World world, double x, double y, double z) {
        this.posX = this.prevPosX = x;
        this.posY = this.prevPosY = y;
        this.posZ = this.prevPosZ = z;
    }

    /** 0 to 2 are drawn by renderParticles, 3 (the lit layer) by renderLitParticles. */
    public int getFXLayer() {
        return 0;
    }
}
