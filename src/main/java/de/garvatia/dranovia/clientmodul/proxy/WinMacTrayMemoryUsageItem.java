/*
 * Disabled AWT menu item whose label is refreshed with the current memory usage every three
 * seconds. A background thread started by the constructor does the refreshing until stopUpdate
 * interrupts it.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.util.MemoryUtils;

import java.awt.MenuItem;

public class WinMacTrayMemoryUsageItem extends MenuItem {

    private final Thread noopThread;

    public WinMacTrayMemoryUsageItem() {
        super("Speicherverbrauch: ");
        setEnabled(false);
        addActionListener(e -> {});

        noopThread = new Thread(new ItemTextUpdater(this), "Memory Usage Trayicon");
        noopThread.start();
    }

    public void stopUpdate() {
        noopThread.interrupt();
    }

    private class ItemTextUpdater implements Runnable {

        private MenuItem item;
        private boolean isRunning;

        public ItemTextUpdater(MenuItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            isRunning = true;
            // An interrupt that arrives during setLabel is not lost: sleep throws immediately on
            // the set flag, which clears isRunning and ends the loop. Example label:
            // "Speicherverbrauch: 512MB".
            do {
                try {
                    item.setLabel("Speicherverbrauch: " + MemoryUtils.readMemoryUsage() + "MB");
                    Thread.sleep(3*1000);
                } catch (InterruptedException ie) {
                    isRunning = false;
                }
            } while (isRunning);
        }

    }


}
