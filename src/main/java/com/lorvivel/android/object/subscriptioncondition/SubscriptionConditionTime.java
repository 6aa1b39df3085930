package com.lorvivel.android.object.subscriptioncondition;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionConditionTime extends SubscriptionConditionRange {

    public SubscriptionConditionTime(JSONObject json) throws JSONException {
        super(json);
    }

    public SubscriptionConditionTime() {
        super();
    }

    @Override
    public String getTypeName() {
        return "time";
    }

    @Override
    public String toString() {
        // Returns an empty string when both bounds are null.
        String description = "";

        if (start != null || end != null) {
            int startHour = -1;
            long endHour = -1;
            if (start != null) {
                // Hours come from Calendar.getInstance, so they use the device's default time
                // zone.
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(start.getTime());
                startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            }
            if (end != null) {
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(end.getTime());
                endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            }

            if (startHour != -1 || endHour != -1) {
                // Buckets are tested in order and the first match wins, so shared boundaries go to
                // the earlier bucket: 11:00 to 11:00 is "in the morning". A missing end counts as
                // open, and the start alone picks the bucket, so a start of 15:00 alone gives "in the
                // afternoon". A range matching no bucket, such as 2:00 to 8:00, returns "".
                if (startHour == -1 || (startHour == 0 && endHour >= 23)) {
                    description = "at any time of day";
                } else if (startHour >= 5 && (endHour == -1 ? startHour < 11 : endHour <= 11)) {
                    description = "in the morning";
                } else if (startHour >= 11 && (endHour == -1 ? startHour < 14 : endHour <= 14)) {
                    description = "at noon";
                } else if (startHour >= 14 && (endHour == -1 ? startHour < 16 : endHour <= 16)) {
                    description = "in the afternoon";
                } else if (startHour >= 16 && (endHour == -1 ? startHour < 21 : endHour <= 21)) {
                    description = "in the evening";
                } else if (startHour >= 21 && (endHour == -1 || endHour <= 24)) {
                    description = "at night";
                } else if (startHour >= 0 && (endHour == -1 || endHour <= 5)) {
                    description = "at night";
                }
            }
        }

        return description;
    }
}
