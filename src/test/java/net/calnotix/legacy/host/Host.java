/*
 * Runs test work in one of two ways. call loads a Callable class by name through a new
 * launchwrapper loader and runs it in this JVM. launch starts a child JVM on the same classpath
 * with Launch as its main class and the config directory as its argument, and returns everything
 * the child printed. read decodes a file as UTF-8 and serves both that log and the reports the
 * tests inspect.
 */
package net.calnotix.legacy.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.minecraft.launchwrapper.Launch;

/**
 * Runs test code the way the stand-in launcher runs the game: loaded by a fresh transforming
 * loader with the coremod's transformer registered, so game and mod classes (and their static
 * state) are new for each call.
 */
public final class Host {
    private Host() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T call(Class<? extends Callable<T>> body) throws Exception {
        // Loading by name through the new loader, not using body itself, is what makes the
        // instance and every class it reaches come from that loader. The cast holds because
        // Callable comes from a parent loader shared by both sides. body needs an accessible
        // no-argument constructor.
        return ((Callable<T>) Launch.createLoader().loadClass(body.getName()).newInstance()).call();
    }

    /** Starts the README's host command in a new JVM; returns what it printed. */
    public static String launch(File configDir, String... properties) throws IOException, InterruptedException {
        return launch(Collections.<String, String>emptyMap(), configDir, properties);
    }

    public static String launch(Map<String, String> environment, File configDir, String... properties) throws IOException, InterruptedException {
        // Each properties entry lands before the main class name, so the child JVM reads it as a
        // JVM option rather than as a program argument.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("net.minecraft.launchwrapper.Launch", configDir.getPath()));
        // The log sits beside the config directory, not inside it: a directory named config gets
        // config.log in the same parent.
        File log = new File(configDir.getParentFile(), configDir.getName() + ".log");
        ProcessBuilder builder = new ProcessBuilder(command);
        // These entries are added to the inherited environment and may override it. The short
        // overload passes an empty map, which leaves the environment as it is.
        builder.environment().putAll(environment);
        // stderr is merged into stdout and both go to the file, so no pipe can fill up and stall
        // the child while waitFor blocks.
        Process process = builder.redirectErrorStream(true).redirectOutput(log).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("host failed:\n" + read(log));
        }
        return read(log);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
