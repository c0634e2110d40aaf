// Stand-in for Minecraft 1.12.2's Entity: position and view angles.
package net.minecraft.entity;

public class Entity {
    public double posX;
    public double posY;
    public double posZ;
    public float rotationYaw;
    public float rotationPitch;
}
