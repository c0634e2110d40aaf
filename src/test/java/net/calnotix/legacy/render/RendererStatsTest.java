/*
 * Runs RendererStats inside a fresh Host loader, so the singleton from RendererStats.get starts
 * empty. Frames records three captures, two presents and one fallback. It then returns the
 * one-line summary and the renderer-stats.json that write produced.
 */
package net.calnotix.legacy.render;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.calnotix.legacy.host.Host;
import org.junit.Test;

public class RendererStatsTest {
    @Test
    public void summaryAndJsonReportTheRecordedFrames() throws Exception {
        String[] out = Host.call(Frames.class);
        // Three captures of 2,000,000 ns each average 2.000 ms, and two presents of 4,000,000 ns
        // average 4.000 ms. frames=2 follows the present count, not the three captures.
        assertTrue(out[0], out[0].startsWith("backend=Vulkan \"main\" capture=SYNC_DIRECT frames=2 avgCapture=2.000ms avgCopy=0.000ms avgVulkanPresent=4.000ms"));
        // The quotes inside the backend name must come out escaped in the JSON.
        assertTrue(out[1], out[1].contains("\"backend\": \"Vulkan \\\"main\\\"\",\n"));
        assertTrue(out[1], out[1].contains("\"framesCaptured\": 3,\n"));
        assertTrue(out[1], out[1].contains("\"framesPresented\": 2,\n"));
        assertTrue(out[1], out[1].contains("\"averageCaptureMilliseconds\": 2.000000,\n"));
        // Three captures of 1024 bytes each give 3072 bytes uploaded.
        assertTrue(out[1], out[1].contains("\"bytesUploaded\": 3072,\n"));
        assertTrue(out[1], out[1].contains("\"fallbacks\": 1,\n"));
    }

    public static final class Frames implements Callable<String[]> {
        @Override
        public String[] call() throws Exception {
            RendererStats stats = RendererStats.get();
            File dir = Files.createTempDirectory("stats").toFile();
            stats.setOutputDirectory(dir);
            stats.backend("Vulkan \"main\"");
            for (int frame = 0; frame < 3; frame++) {
                stats.capture(2_000_000L, 1024L, "SYNC_DIRECT");
                if (frame < 2) stats.present(4_000_000L);
            }
            stats.fallback();
            String summary = stats.summary();
            stats.write();
            return new String[]{summary, new String(Files.readAllBytes(new File(dir, "renderer-stats.json").toPath()), StandardCharsets.UTF_8)};
        }
    }
}
