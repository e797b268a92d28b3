/*
 * Ends or restarts the running JVM from a background thread, so the caller returns at once. Before
 * a restart it stops every injected AutostartService. closeApplication waits one second, logs,
 * then exits with code 0. restartApplication stops the services and launches a new java process
 * that uses the same Java home and the lib directory under the working directory as its class
 * path. It then waits and exits. stopServices can also be called on its own.
 */
package de.garvatia.dranovia.clientmodul.core.application;

import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.nio.file.Path;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ApplicationStatusServiceImpl implements ApplicationStatusService {

   private static final Logger LOG = LoggerFactory.getLogger(ApplicationStatusServiceImpl.class);
   @Inject
   @Any
   private Instance<AutostartService> autostartServices;

   /**
    * Terminates the Client Module Application with the exit code 0.
    */
   public void closeApplication() {
      // The exit runs on a new thread, so closeApplication returns to its caller before the JVM
      // ends, and the one-second sleep gives other threads a moment before System.exit.
      Thread newThread = new Thread(() -> {
         try {
            Thread.sleep(1000);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Beenden des Clientmoduls");
            System.exit(0);
         } catch (InterruptedException e) {
            LOG.error("Error while closing Clientmodul Application", e);
            // The exception ends only this background thread; the caller of closeApplication has
            // already returned and never sees it.
            throw new RuntimeException(e);
         }
      });

      newThread.start();
   }

   /**
    * Restarts the Client Module Application with the following steps:<p>
    * 1. read application directory and java home<br>
    * 2. stop client module services<br>
    * 3. construct host system command<br>
    * 4. start the command as a new process<br>
    * 5. terminate current JVM with exit code 0 (~ normal termination)<br>
    */
   public void restartApplication() {
      Thread newThread = new Thread(() -> {
         try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Clientmodul wird neugestartet");

            String appDir = System.getProperty("user.dir");
            String javaHome = System.getProperty("java.home");

            // Services are stopped before the new process is launched, so they are already down
            // when the new instance starts.
            stopServices();

            Thread.sleep(2000);

            String[] command = {
                  javaHome + "/bin/java",
                  "-Dfile.encoding=UTF8",
                  "-XX:MaxHeapFreeRatio=10",
                  "-XX:MinHeapFreeRatio=1",
                  "-Xms20m",
                  "-cp",
                  appDir + "/lib/*",
                  "de.garvatia.dranovia.clientmodul.proxy.Main"};

            LOG.debug("Clientmodul restart Cmd: {}", String.join(" ", command));

            ProcessBuilder builder = new ProcessBuilder(command);
            builder = builder.directory(Path.of(appDir).toFile());

            LOG.debug("Restart Cmd working in directory {}", builder.directory());

            // inheritIO lets the child write to this process's console, and the following sleep
            // gives the child time to start before the parent exits.
            builder.inheritIO().start();

            Thread.sleep(2000);

            System.exit(0);
         } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Der Restart des Clientmoduls ist fehlgeschlagen");
            LOG.error("Error while restarting Clientmodul Application", e);
            // Any failure, including an interrupted sleep, leaves the current JVM running; the
            // exception only ends this thread.
            throw new RuntimeException(e);
         }
      });
      newThread.start();
   }

   /**
    * Stop all services that implements AutostartService in priority order.
    */
   public void stopServices() {
      // Sorted ascending by getPriority, so the lowest priority value stops first; with no beans
      // nothing happens.
      autostartServices
            .stream()
            .sorted(Comparator.comparing(AutostartService::getPriority))
            .forEach(AutostartService::stop);
   }
}
