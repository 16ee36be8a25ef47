/*
 * Starts a shell command as soon as execute is called and discards its standard output. waitFor
 * then reads all error output before waiting for the exit. Call exitValue and
 * getFormattedErrorString only after waitFor.
 */
package com.belvenix.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Runs a command line through "sh -c" and keeps its error output. */
public class ISCSystem {

    private final String command;
    private final Process process;
    private String errorOutput = "";

    private ISCSystem(String command) throws IOException {
        this.command = command;
        this.process = new ProcessBuilder("sh", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    public static ISCSystem execute(String command) throws IOException {
        return new ISCSystem(command);
    }

    public void waitFor() throws IOException, InterruptedException {
        // Stderr is read to its end before process.waitFor, so the process cannot stall on a full
        // error pipe while nothing reads it.
        errorOutput = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
    }

    public int exitValue() {
        return process.exitValue();
    }

    /**
     * process.exitValue throws if the process is still running, so this too needs waitFor first.
     */
    public String getFormattedErrorString() {
        return "Command '" + command + "' exited with " + process.exitValue() + ":\n" + errorOutput;
    }
}
