// Stand-in for the install4j API (not served by any registry here): keeps the update schedule of
// the installation and decides whether an update check is due. Schedule and time of the last due
// check are kept in the user preferences (java.util.prefs) under this package's node.
package com.install4j.api.update;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.util.prefs.Preferences;

public final class UpdateScheduleRegistry {

    private static final String KEY_SCHEDULE = "updateSchedule";
    private static final String KEY_LAST_CHECK = "lastCheck";

    /**
     * ON_EVERY_START is due once per run of the application.
     */
    private static boolean checkedSinceStart;

    private UpdateScheduleRegistry() {
    }

    /**
     * @return the stored schedule, or null if none was set
     */
    public static UpdateSchedule getUpdateSchedule() {
        return UpdateSchedule.getById(preferences().get(KEY_SCHEDULE, ""));
    }

    public static void setUpdateSchedule(UpdateSchedule updateSchedule) {
        preferences().put(KEY_SCHEDULE, updateSchedule.getId());
    }

    /**
     * Tells whether an update check is due by the stored schedule. If it is, the time of this check
     * is recorded, so the next call is due only after the next interval.
     */
    public static synchronized boolean checkAndReset() {
        UpdateSchedule schedule = getUpdateSchedule();
        if (schedule == null || schedule == UpdateSchedule.NEVER) {
            return false;
        }

        Instant now = Instant.now();
        boolean due;
        if (schedule == UpdateSchedule.ON_EVERY_START) {
            due = !checkedSinceStart;
        } else {
            long lastCheck = preferences().getLong(KEY_LAST_CHECK, -1);
            due = lastCheck < 0 || !now.isBefore(nextCheck(Instant.ofEpochMilli(lastCheck), schedule));
        }

        if (due) {
            checkedSinceStart = true;
            preferences().putLong(KEY_LAST_CHECK, now.toEpochMilli());
        }
        return due;
    }

    private static Instant nextCheck(Instant lastCheck, UpdateSchedule schedule) {
        return switch (schedule) {
            case DAILY -> lastCheck.plus(Duration.ofDays(1));
            case WEEKLY -> lastCheck.plus(Duration.ofDays(7));
            default -> lastCheck.atZone(ZoneId.systemDefault()).plus(Period.ofMonths(1)).toInstant();
        };
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(UpdateScheduleRegistry.class);
    }
}
