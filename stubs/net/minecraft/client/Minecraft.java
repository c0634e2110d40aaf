// Stand-in for Minecraft 1.12.2's Minecraft client: the members the mod reads and one frame of the game loop.
package net.minecraft.client;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.RayTraceResult;
import org.lwjgl.opengl.Display;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final GameSettings gameSettings = new GameSettings();
    public final RenderGlobal renderGlobal = new RenderGlobal();
    public final EntityRenderer entityRenderer = new EntityRenderer();
    public final ParticleManager effectRenderer = new ParticleManager();
    public WorldClient world;
    public EntityPlayer player;
    public Entity renderViewEntity;
    public RayTraceResult objectMouseOver;

    public static Minecraft getMinecraft() {
        return INSTANCE;
    }

    /** One frame: the world passes in the game's order, then the buffer swap. */
    public void runGameLoop(float partialTicks) {
        // The game's runGameLoop is private, takes no argument, and also ticks and reads input;
        // this one only draws these passes, and only when a world is set.
        if (world != null) {
            renderGlobal.renderSky(partialTicks, 2);
            renderGlobal.renderBlockLayer();
            effectRenderer.renderLitParticles(renderViewEntity, partialTicks);
            effectRenderer.renderParticles(renderViewEntity, partialTicks);
            renderGlobal.drawSelectionBox(player, objectMouseOver, 0, partialTicks);
            entityRenderer.renderRainSnow(partialTicks);
            renderGlobal.renderClouds(partialTicks, 2, renderViewEntity.posX, renderViewEntity.posY, renderViewEntity.posZ);
        }
        updateDisplay();
    }

    public void updateDisplay() {
        Display.update();
    }
}
