/*
 * Holds the outcome of one environment probe as fixed values and renders it as a small indented
 * JSON object. Its constructor is package-private, so reports are built by code in this package,
 * and the caller's notes list is copied at that point. toJson writes the fields in a fixed key
 * order through appendString and appendBoolean and runs every string value through escape. write
 * adds directory creation and UTF-8 file output on top of toJson. No field changes after
 * construction.
 */
package net.calnotix.legacy.probe;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BootstrapReport
{
    private final String status;
    private final String operatingSystem;
    private final String architecture;
    private final String javaVersion;
    private final boolean java8CompatibleRuntime;
    private final boolean jnaPresent;
    private final boolean lwjgl2Present;
    private final boolean lwjgl3SystemPresent;
    private final boolean lwjgl3VulkanPresent;
    private final boolean vulkanLoaderFound;
    private final String vulkanLoaderPath;
    private final List<String> notes;

    BootstrapReport(
        String status,
        String operatingSystem,
        String architecture,
        String javaVersion,
        boolean java8CompatibleRuntime,
        boolean jnaPresent,
        boolean lwjgl2Present,
        boolean lwjgl3SystemPresent,
        boolean lwjgl3VulkanPresent,
        boolean vulkanLoaderFound,
        String vulkanLoaderPath,
        List<String> notes)
    {
        this.status = status;
        this.operatingSystem = operatingSystem;
        this.architecture = architecture;
        this.javaVersion = javaVersion;
        this.java8CompatibleRuntime = java8CompatibleRuntime;
        this.jnaPresent = jnaPresent;
        this.lwjgl2Present = lwjgl2Present;
        this.lwjgl3SystemPresent = lwjgl3SystemPresent;
        this.lwjgl3VulkanPresent = lwjgl3VulkanPresent;
        this.vulkanLoaderFound = vulkanLoaderFound;
        this.vulkanLoaderPath = vulkanLoaderPath;
        // Copying before wrapping keeps later changes to the caller's list out of the report; a
        // null list fails with a NullPointerException from the ArrayList constructor.
        this.notes = Collections.unmodifiableList(new ArrayList<String>(notes));
    }

    public String getStatus()
    {
        return this.status;
    }

    public boolean isVulkanLoaderFound()
    {
        return this.vulkanLoaderFound;
    }

    public String getVulkanLoaderPath()
    {
        return this.vulkanLoaderPath;
    }

    /**
     * The list is read-only, so callers that try to add or remove get
     * UnsupportedOperationException.
     */
    public List<String> getNotes()
    {
        return this.notes;
    }

    /**
     * Replaces any existing file with the toJson text followed by one platform line separator.
     */
    public void write(File file) throws IOException
    {
        final File parent = file.getParentFile();

        // isDirectory is checked again after mkdirs fails, because another process may have
        // created the directory in between, which is not an error. A null parent means the path
        // has no directory part, so the file goes to the working directory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
        {
            throw new IOException("Could not create " + parent.getAbsolutePath());
        }

        final BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));

        try
        {
            writer.write(this.toJson());
            writer.newLine();
        }
        finally
        {
            // Closing flushes the buffered text, and without it the file could be left empty or
            // cut short; finally runs it even when write throws.
            writer.close();
        }
    }

    public String toJson()
    {
        final StringBuilder builder = new StringBuilder(512);

        builder.append("{\n");
        // Every field passes comma true because the notes array is always written last and closes
        // the object. A null loader path is written as the JSON literal null, not as an empty
        // string.
        appendString(builder, "status", this.status, true);
        appendString(builder, "operatingSystem", this.operatingSystem, true);
        appendString(builder, "architecture", this.architecture, true);
        appendString(builder, "javaVersion", this.javaVersion, true);
        appendBoolean(builder, "java8CompatibleRuntime", this.java8CompatibleRuntime, true);
        appendBoolean(builder, "jnaPresent", this.jnaPresent, true);
        appendBoolean(builder, "lwjgl2Present", this.lwjgl2Present, true);
        appendBoolean(builder, "lwjgl3SystemPresent", this.lwjgl3SystemPresent, true);
        appendBoolean(builder, "lwjgl3VulkanPresent", this.lwjgl3VulkanPresent, true);
        appendBoolean(builder, "vulkanLoaderFound", this.vulkanLoaderFound, true);
        appendString(builder, "vulkanLoaderPath", this.vulkanLoaderPath, true);
        builder.append("  \"notes\": [");

        // Notes are joined with ", " on one line, and an empty list gives "[]". Each note must be
        // non-null, since escape reads its length.
        for (int i = 0; i < this.notes.size(); ++i)
        {
            if (i != 0)
            {
                builder.append(", ");
            }

            builder.append('"').append(escape(this.notes.get(i))).append('"');
        }

        builder.append("]\n}");
        return builder.toString();
    }

    private static void appendString(
        StringBuilder builder,
        String name,
        String value,
        boolean comma)
    {
        builder.append("  \"").append(name).append("\": ");

        if (value == null)
        {
            builder.append("null");
        }
        else
        {
            builder.append('"').append(escape(value)).append('"');
        }

        builder.append(comma ? ",\n" : "\n");
    }

    private static void appendBoolean(
        StringBuilder builder,
        String name,
        boolean value,
        boolean comma)
    {
        builder.append("  \"").append(name).append("\": ").append(value);
        builder.append(comma ? ",\n" : "\n");
    }

    /**
     * Returns the escaped body of a string without the surrounding quotes. Backslash, double
     * quote, newline, carriage return and tab get two-character escapes.
     */
    private static String escape(String value)
    {
        final StringBuilder builder = new StringBuilder(value.length() + 16);

        for (int i = 0; i < value.length(); ++i)
        {
            final char ch = value.charAt(i);

            switch (ch)
            {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (ch < 0x20)
                    {
                        builder.append(String.format("\\u%04x", Integer.valueOf(ch)));
                    }
                    else
                    {
                        builder.append(ch);
                    }
            }
        }

        return builder.toString();
    }
}
