/*
 * Command-line entry point that probes the environment, saves probe.json in the output directory,
 * and prints the JSON and the file's absolute path.
 */
package net.calnotix.legacy.probe;

import java.io.File;

public final class StandaloneProbe
{
    private StandaloneProbe()
    {
    }

    public static void main(String[] args) throws Exception
    {
        // With no argument, the relative default path resolves against the working directory.
        File outputDirectory = args.length == 0
            ? new File("build/standalone-probe")
            : new File(args[0]);

        BootstrapReport report = VulkanRuntimeProbe.probe(outputDirectory);
        File file = new File(outputDirectory, "probe.json");
        report.write(file);

        System.out.println(report.toJson());
        System.out.println("Report: " + file.getAbsolutePath());
    }
}
