// Stand-in for Minecraft 1.12.2's ParticleManager: the live particles, by layer and depth mode.
package net.minecraft.client.particle;

import java.util.ArrayDeque;

import net.minecraft.entity.Entity;
import org.lwjgl.opengl.GL11;

public class ParticleManager {
    @SuppressWarnings("unchecked")
    private final ArrayDeque<Particle>[][] fxLayers = new ArrayDeque[4][];

    public ParticleManager() {
        for (int layer = 0; layer < 4; layer++) {
            fxLayers[layer] = new ArrayDeque[]{new ArrayDeque<Particle>(), new ArrayDeque<Particle>()};
        }
    }

    public void addEffect(Particle effect) {
        fxLayers[effect.getFXLayer()][1].add(effect);
    }

    public void renderParticles(Entity entity, float partialTicks) {
        // Draws one fixed quad whatever particles are held; the game draws every particle in each
        // layer.
        GL11.glDrawArrays(GL11.GL_QUADS, 0, 4);
    }

    public void renderLitParticles(Entity entity, float partialTicks) {
        GL11.glDrawArrays(GL11.GL_QUADS, 0, 4);
    }
}
