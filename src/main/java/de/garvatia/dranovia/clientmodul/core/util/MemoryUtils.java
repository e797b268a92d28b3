package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryUtils {

    /**
     * Setzt die übergebene Referenz auf <code>null</code> und stößt direkt eine Garbage Collection an.
     * Über {@link #readMemoryUsage()} kann der aktuelle Speicherverbrauch ausgelesen werden.
     * Beispiel:
     *
     * <pre>
     *     long memBefore = MemoryUtils.readMemoryUsage();
     *     MemoryUtils.cleanVariable(answer);
     *     long memAfter = MemoryUtils.readMemoryUsage();
     * </pre>
     *
     * @param obj Referenz auf die Variable, welche freigegeben werden soll
     */
    public static void cleanVariable(Object obj) {
        obj = null;
        // Only requests a collection; the JVM may ignore it.
        System.gc();
    }

    /**
     * Liest den aktuellen Speicherverbrauch des Prozesses aus
     *
     * @return Speicherverbrauch in Megabyte
     */
    public static long readMemoryUsage() {
        try {
            MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heap = memBean.getHeapMemoryUsage();
            MemoryUsage nonHeap = memBean.getNonHeapMemoryUsage();
            // Each part is truncated to whole MB before summing. For example, 150.9 MB heap plus
            // 40.9 MB non-heap gives 190.
            long totalMemoryUsage = MemoryUtils.toMb(heap.getUsed()) + MemoryUtils.toMb(nonHeap.getUsed());
            // The collection is requested after measuring, so the returned value is from before
            // it.
            if (totalMemoryUsage >100){
                // Garbage Collection anstoßen, wenn der Speicherverbrauch über 100 MB
                System.gc();
            }
            return totalMemoryUsage;
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Auslesen des belegten Speichers: {}", e.getMessage());
            // Any error returns 0, which callers cannot tell apart from a measured 0 MB.
            return 0;
        }
    }

    private static long toMb(long bytes) {
        // Integer division truncates: 1,572,864 bytes gives 1.
        return bytes / 1024 / 1024;
    }
}
