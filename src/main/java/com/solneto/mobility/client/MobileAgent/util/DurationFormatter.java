package com.solneto.mobility.client.MobileAgent.util;

import java.util.Date;

/**
 * Formats the whole hours and minutes between two dates, such as "2 hours 5 minutes"; under an
 * hour only the minutes show, so under a minute reads "0 minutes".
 */
public class DurationFormatter {

    private final String hoursLabel;
    private final String minutesLabel;

    public DurationFormatter(String hoursLabel, String minutesLabel) {
        this.hoursLabel = hoursLabel;
        this.minutesLabel = minutesLabel;
    }

    public String format(Date since, Date now) {
        long totalMinutes = Math.max(0, now.getTime() - since.getTime()) / 60000;
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        String text = minutes + " " + minutesLabel;
        if (hours > 0) {
            text = hours + " " + hoursLabel + " " + text;
        }
        return text;
    }
}
