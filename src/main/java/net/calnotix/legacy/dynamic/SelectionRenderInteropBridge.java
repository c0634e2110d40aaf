/*
 * Builds the selection outline by reflection. For a block hit it takes the block state from the
 * current world, asks it for the selected bounding box and grows that box. It then writes the
 * corners named by EDGES through DynamicSceneFrame.putVertex. Every other case publishes an empty
 * line layer. Publishing goes through DynamicSceneRegistry, so an unchanged box keeps its
 * generation from frame to frame.
 */
package net.calnotix.legacy.dynamic;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.calnotix.legacy.render.RendererStats;
import net.calnotix.legacy.world.WorldStateRegistry;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.RayTraceResult;

/**
 * Replaces the body of RenderGlobal.drawSelectionBox. Publishes the selected block's box, grown
 * by 0.002 as the game draws it, as 12 world-space edges (a 24-vertex line list) into
 * DynamicSceneRegistry; a ray trace that hit no block clears the outline.
 */
public final class SelectionRenderInteropBridge {
    /**
     * Black at alpha 0.4; every outline vertex gets uv 0, 0.
     */
    private static final float[] OUTLINE_COLOUR = {0.0f, 0.0f, 0.0f, 0.4f};
    /** The 12 edges as pairs of box corners; bit 0 picks max x, bit 1 max y, bit 2 max z. */
    private static final int[] EDGES = {0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7};
    private static volatile boolean failureAnnounced;

    private SelectionRenderInteropBridge() {}

    public static void drawSelectionBox(EntityPlayer player, RayTraceResult hit, int execute, float partialTicks) {
        // The game draws the outline only for execute 0.
        if (execute != 0) return;
        try {
            // Starts empty, so a null hit, a null type or a non-block hit publishes an empty list
            // and clears the outline.
            byte[] lines = new byte[0];
            Object type = hit == null ? null : WorldStateRegistry.fieldAny(hit, new String[]{"typeOfHit", "field_72313_a"});
            // Compared by string form, so only the constant's name BLOCK matters.
            if (type != null && "BLOCK".equals(String.valueOf(type))) {
                // Each lookup tries the deobfuscated name first, then the SRG name.
                Object minecraft = WorldStateRegistry.invokeStaticAny(Class.forName("net.minecraft.client.Minecraft"),
                        new String[]{"getMinecraft", "func_71410_x"});
                Object world = WorldStateRegistry.fieldAny(minecraft, new String[]{"world", "field_71441_e"});
                Object pos = invoke(hit, new String[]{"getBlockPos", "func_178782_a"});
                Object state = invoke(world, new String[]{"getBlockState", "func_180495_p"}, pos);
                // First the state's selected box for this world and position, then that box grown
                // by 0.002.
                Object box = invoke(invoke(state, new String[]{"getSelectedBoundingBox", "func_185918_c"}, world, pos),
                        new String[]{"grow", "func_186662_g"}, 0.002d);
                // A missing box field falls back to 0 for that one coordinate.
                float[] min = {
                    WorldStateRegistry.numberField(box, new String[]{"minX", "field_72340_a"}, 0.0f),
                    WorldStateRegistry.numberField(box, new String[]{"minY", "field_72338_b"}, 0.0f),
                    WorldStateRegistry.numberField(box, new String[]{"minZ", "field_72339_c"}, 0.0f)};
                float[] max = {
                    WorldStateRegistry.numberField(box, new String[]{"maxX", "field_72336_d"}, 0.0f),
                    WorldStateRegistry.numberField(box, new String[]{"maxY", "field_72337_e"}, 0.0f),
                    WorldStateRegistry.numberField(box, new String[]{"maxZ", "field_72334_f"}, 0.0f)};
                // 24 corner entries of 40 bytes give 960 bytes, two vertices per edge.
                ByteBuffer out = ByteBuffer.allocate(EDGES.length * DynamicSceneFrame.VERTEX_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                // For example, corner 5 is binary 101: max x, min y, max z. The first pair, 0 and
                // 1, is the edge along x at min y and min z.
                for (int corner : EDGES) {
                    DynamicSceneFrame.putVertex(out,
                            (corner & 1) == 0 ? min[0] : max[0],
                            (corner & 2) == 0 ? min[1] : max[1],
                            (corner & 4) == 0 ? min[2] : max[2],
                            OUTLINE_COLOUR[0], OUTLINE_COLOUR[1], OUTLINE_COLOUR[2], OUTLINE_COLOUR[3], 0.0f, 0.0f);
                }
                lines = out.array();
            }
            DynamicSceneRegistry.publish(true, lines);
            // Reports 24 after a block hit and 0 when the outline is cleared.
            RendererStats.get().nativeSelectionCapture(lines.length / DynamicSceneFrame.VERTEX_BYTES);
        } catch (Throwable throwable) {
            if (!failureAnnounced) {
                failureAnnounced = true;
                System.err.println("[Vulcanizator] Native selection outline capture failed safely: " + throwable);
            }
        }
    }

    /** The first public method with one of the names and as many parameters as arguments. */
    private static Object invoke(Object target, String[] names, Object... args) throws Exception {
        for (String name : names) {
            for (Method method : target.getClass().getMethods()) {
                if (name.equals(method.getName()) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        // Only the first name appears in the message.
        throw new NoSuchMethodException(target.getClass().getName() + "." + names[0]);
    }
}
