/*
 * Disabled dorkbox menu item whose text is refreshed with the current memory usage every five
 * seconds. A background thread started by the constructor does the refreshing until stopUpdate
 * interrupts it.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.util.MemoryUtils;

import dorkbox.systemTray.MenuItem;

public class LinuxTrayMemoryUsageItem extends MenuItem {

    private final Thread noopThread;

    public LinuxTrayMemoryUsageItem() {
        super("Speicherverbrauch: ", e -> {});
        setEnabled(false);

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
            // Thread.sleep throws at once when the interrupt flag is already set, so an interrupt
            // arriving during setText still ends the loop on the next sleep. Example text:
            // "Speicherverbrauch: 512MB".
            do {
                try {
                    item.setText("Speicherverbrauch: " + MemoryUtils.readMemoryUsage() + "MB");
                    Thread.sleep(5*1000);
                } catch (InterruptedException ie) {
                    isRunning = false;
                }
            } while (isRunning);
        }

    }
}
