package de.garvatia.dranovia.clientmodul.util.be.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schreibt das Betriebsprotokoll (operation log) und das Speicherprotokoll (memory log).
 *
 * <p>Die Einträge gehen an die Logger "de.garvatia.dranovia.clientmodul.OperationLog" und
 * "de.garvatia.dranovia.clientmodul.MemoryLog". Deren Datei-Appender (operation.log, memory.log)
 * werden zur Laufzeit durch die Protokollkonfiguration an- und abgeschaltet.
 */
public class LogTool {

  private static final Logger OPERATION_LOG =
      LoggerFactory.getLogger("de.garvatia.dranovia.clientmodul.OperationLog");
  private static final Logger MEMORY_LOG =
      LoggerFactory.getLogger("de.garvatia.dranovia.clientmodul.MemoryLog");

  /**
   * Schweregrad eines Eintrags im Betriebsprotokoll.
   */
  public enum LogSeverity {
    ERROR,
    INFO
  }

  private LogTool() {
    // private constructor
  }

  /**
   * Schreibt einen Eintrag ins Betriebsprotokoll.
   *
   * @param severity Schweregrad
   * @param pattern  Text mit {}-Platzhaltern
   * @param args     Werte für die Platzhalter; ein Throwable als letztes Argument wird als Ausnahme
   *                 mit Stacktrace protokolliert
   */
  public static void logOperation(LogSeverity severity, String pattern, Object... args) {
    if (severity == LogSeverity.ERROR) {
      OPERATION_LOG.error(pattern, args);
    } else {
      OPERATION_LOG.info(pattern, args);
    }
  }

  /**
   * Schreibt den belegten Arbeitsspeicher ins Speicherprotokoll.
   *
   * @param pattern     Text mit einem {}-Platzhalter für den Wert
   * @param memoryUsage belegter Arbeitsspeicher
   */
  public static void logMemoryUsage(String pattern, long memoryUsage) {
    MEMORY_LOG.info(pattern, memoryUsage);
  }
}
