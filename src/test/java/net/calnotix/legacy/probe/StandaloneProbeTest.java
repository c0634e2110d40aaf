/*
 * Runs StandaloneProbe.main directly with an output directory that does not exist yet. It then
 * checks that probe.json reports JNA as present and names a Vulkan loader library by path.
 */
package net.calnotix.legacy.probe;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandaloneProbeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesProbeJsonWithTheLoaderFoundThroughJna() throws Exception {
        File dir = new File(folder.getRoot(), "probe");
        StandaloneProbe.main(new String[]{dir.getPath()});

        String json = new String(Files.readAllBytes(new File(dir, "probe.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"status\": \"VULKAN_LOADER_FOUND_JNA_READY\""));
        assertTrue(json, json.contains("\"jnaPresent\": true"));
        // (?s) lets .* cross newlines, so the pattern finds the loader path entry anywhere in the
        // multi-line JSON. The value only has to contain libvulkan.
        assertTrue(json, json.matches("(?s).*\"vulkanLoaderPath\": \"[^\"]*libvulkan[^\"]*\".*"));
    }
}
