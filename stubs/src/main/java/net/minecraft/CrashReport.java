// Stand-in for Minecraft's CrashReport (not the game's code): a title, a cause and the text file.
package net.minecraft;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only a header, the time, the title and the stack trace here; Minecraft's report also adds a
     * comment and system details.
     */
    public String getFriendlyReport() {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        return "---- Minecraft Crash Report ----\n\nTime: " + LocalDateTime.now() + "\nDescription: " + title
                + "\n\n" + trace + "\n";
    }

    public void saveToFile(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, getFriendlyReport(), StandardCharsets.UTF_8);
    }
}
