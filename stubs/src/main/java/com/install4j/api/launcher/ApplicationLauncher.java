// Stand-in for the install4j API (not served by any registry here): starts another launcher of the
// installation (e.g. the update client) by its application id. There is no install4j installation
// here, so an application id counts as installed only when the system property
// "install4j.launcher.<applicationId>" names its executable; the arguments are passed to it and the
// callback learns its exit code. Any other id is reported as not installed by an IOException.
package com.install4j.api.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    /**
     * Receives notifications about a launched application.
     */
    public interface Callback {

        /**
         * The launched application has ended.
         */
        void exited(int exitValue);

        /**
         * The launched application asks this application to shut down.
         */
        void prepareShutdown();
    }

    /**
     * Starts the application with the given id.
     *
     * @param applicationId id of the launcher in the installation
     * @param arguments     arguments for the application
     * @param blocking      whether to wait until the application has ended
     * @param callback      notified when the application ends; may be null
     * @throws IOException if the application is not installed or cannot be started
     */
    public static void launchApplication(String applicationId, String[] arguments, boolean blocking,
                                         Callback callback) throws IOException {
        String executable = System.getProperty("install4j.launcher." + applicationId);
        if (executable == null || !new File(executable).canExecute()) {
            throw new IOException("The application with id " + applicationId + " is not installed");
        }

        List<String> command = new ArrayList<>();
        command.add(executable);
        if (arguments != null) {
            command.addAll(Arrays.asList(arguments));
        }
        Process process = new ProcessBuilder(command).inheritIO().start();

        if (blocking) {
            try {
                int exitValue = process.waitFor();
                if (callback != null) {
                    callback.exited(exitValue);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for application " + applicationId, e);
            }
        } else if (callback != null) {
            process.onExit().thenAccept(p -> callback.exited(p.exitValue()));
        }
    }
}
