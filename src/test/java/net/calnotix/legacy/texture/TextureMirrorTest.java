/*
 * Feeds texture allocations and sub-image uploads through the patched TextureUtil inside a fresh
 * Host loader. It then reads back what TextureMirrorRegistry and LightmapMirrorRegistry hold.
 * Uploads fills textures 1, 3 and 4 at sizes 256, 128 and 512 and patches texture 4. It gives
 * texture 2 two 16x16 uploads, waits for the atlases to settle and returns the snapshots as plain
 * ints.
 */
package net.calnotix.legacy.texture;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;

import net.calnotix.legacy.host.Host;
import net.minecraft.client.renderer.texture.TextureUtil;
import org.junit.Test;

/** Texture uploads through the transformer-patched TextureUtil into the atlas and lightmap mirrors. */
public class TextureMirrorTest {
    @Test
    public void uploadsFillTheAtlasAndLightmapMirrors() throws Exception {
        int[][] result = Host.call(Uploads.class);
        // The largest stable atlas of at least 256x256 is chosen; 128x128 is too small to count.
        assertArrayEquals(new int[]{4, 512, 512, 2}, result[0]);
        // ARGB ints come out as RGBA bytes; the 2x2 sub-image update at (16, 32) is in place.
        assertArrayEquals(new int[]{0x11, 0x22, 0x33, 0xFF}, result[1]);
        // Row 33, column 17 lies inside the 2x2 patch, which covers columns 16–17 and rows 32–33.
        // 0x80AABBCC becomes the bytes AA BB CC 80.
        assertArrayEquals(new int[]{0xAA, 0xBB, 0xCC, 0x80}, result[2]);
        // Row 34 is just below the patch.
        assertArrayEquals(new int[]{0x11, 0x22, 0x33, 0xFF}, result[3]);
        // The lightmap holds its latest 16x16 upload.
        assertArrayEquals(new int[]{2, 16, 16, 0x40, 0x40, 0x40, 0xFF}, result[4]);
    }

    public static final class Uploads implements Callable<int[][]> {
        @Override
        public int[][] call() throws Exception {
            upload(1, 256, 0xFF445566);
            upload(3, 128, 0xFF778899);
            upload(4, 512, 0xFF112233);
            int[] patch = new int[4];
            Arrays.fill(patch, 0x80AABBCC);
            TextureUtil.uploadTextureSub(4, patch, 2, 2, 16, 32);
            TextureUtil.allocateTexture(2, 16, 16);
            for (int gray : new int[]{0x20, 0x40}) {
                int[] lightmap = new int[16 * 16];
                // gray × 0x010101 repeats the grey byte in R, G and B, so 0x40 gives 0xFF404040.
                // The 0x40 upload runs last, so it is the one the lightmap snapshot holds.
                Arrays.fill(lightmap, 0xFF000000 | gray * 0x010101);
                TextureUtil.uploadTextureSub(2, lightmap, 16, 16, 0, 0);
            }
            // An atlas counts as stable once 100 ms pass without an update.
            Thread.sleep(150L);
            TextureMirrorRegistry.Snapshot atlas = TextureMirrorRegistry.snapshotLargestStable(0L);
            LightmapMirrorRegistry.Snapshot lightmap = LightmapMirrorRegistry.snapshotLatest(0L);
            return new int[][]{
                {atlas.textureId, atlas.width, atlas.height, TextureMirrorRegistry.candidateCount()},
                pixel(atlas.rgba, 32 * 512 + 15), pixel(atlas.rgba, 33 * 512 + 17), pixel(atlas.rgba, 34 * 512 + 17),
                {lightmap.textureId, lightmap.width, lightmap.height, lightmap.rgba[0] & 0xFF, lightmap.rgba[1] & 0xFF,
                    lightmap.rgba[2] & 0xFF, lightmap.rgba[3] & 0xFF}};
        }

        private static void upload(int id, int size, int argb) {
            TextureUtil.allocateTexture(id, size, size);
            int[] pixels = new int[size * size];
            Arrays.fill(pixels, argb);
            TextureUtil.uploadTextureSub(id, pixels, size, size, 0, 0);
        }

        private static int[] pixel(byte[] rgba, int index) {
            // Each pixel is four consecutive bytes in R, G, B, A order. & 0xFF turns the signed
            // bytes into 0–255.
            return new int[]{rgba[index * 4] & 0xFF, rgba[index * 4 + 1] & 0xFF, rgba[index * 4 + 2] & 0xFF, rgba[index * 4 + 3] & 0xFF};
        }
    }
}
