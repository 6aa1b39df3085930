/*
 * Keeps the weekday list read from the JSON "days" array, writes the same list back under "days",
 * and renders it as English day names for display.
 */
package com.lorvivel.android.object.subscriptioncondition;

import android.text.TextUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Met on the listed days of the week, "days" as java.util.Calendar day numbers (1 = Sunday ... 7 =
 * Saturday); fromJson selects it for type "day".
 */
public class SubscriptionConditionDay extends SubscriptionCondition {

    protected ArrayList<Integer> days = new ArrayList<Integer>();

    public SubscriptionConditionDay(JSONObject json) throws JSONException {
        JSONArray daysJson = json.getJSONArray("days");
        for (int i = 0; i < daysJson.length(); i++) {
            days.add(daysJson.getInt(i));
        }
    }

    @Override
    public String getTypeName() {
        return "day";
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("days", new JSONArray(days));
    }

    @Override
    public String toString() {
        // getWeekdays() returns an array indexed by Calendar day number with index 0 unused, so
        // the stored numbers index it directly; e.g. days [2, 4] give "on Monday, Wednesday",
        // while a number outside 1..7 throws ArrayIndexOutOfBoundsException.
        String[] names = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();
        ArrayList<String> dayNames = new ArrayList<String>();
        for (int day : days) {
            dayNames.add(names[day]);
        }
        return "on " + TextUtils.join(", ", dayNames);
    }
}
