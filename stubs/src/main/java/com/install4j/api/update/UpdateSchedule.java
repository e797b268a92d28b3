// Stand-in for the install4j API (not served by any registry here): how often the installed
// application checks for updates.
package com.install4j.api.update;

public enum UpdateSchedule {
    NEVER("never"),
    ON_EVERY_START("onEveryStart"),
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly");

    private final String id;

    UpdateSchedule(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the schedule with the given id, or null if there is none
     */
    static UpdateSchedule getById(String id) {
        for (UpdateSchedule schedule : values()) {
            if (schedule.id.equals(id)) {
                return schedule;
            }
        }
        return null;
    }
}
