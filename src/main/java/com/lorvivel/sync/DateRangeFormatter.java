/*
 * Turns a pair of dates into a short English phrase such as "between X and Y", and falls back to a
 * caller-given message. A date counts as open when it is null or lies within one day of the
 * earliest or latest representable instant. describeDateRange picks the phrase from which ends are
 * open, and it checks for a same-day range first.
 */
package com.lorvivel.sync;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateRangeFormatter {

    static public String describeDateRange(Date startDate, Date endDate, String defaultMessage){
        // If both ends are open, defaultMessage is kept. For example, a null start with an end on
        // date D gives "before D", and a start and end on the same calendar day give "on D"
        // whatever their times.
        if(!(isOpenStart(startDate) && isOpenEnd(endDate))){
            if(isSameDay(startDate, endDate)){
                defaultMessage = "on " + formatDate(startDate);
            }
            else if(!isOpenStart(startDate) && !isOpenEnd(endDate)){
                defaultMessage = "between " + formatDate(startDate) + " and " + formatDate(endDate);
            }
            else if(!isOpenStart(startDate) && isOpenEnd(endDate)){
                defaultMessage = "starting " + formatDate(startDate);
            }
            else if(isOpenStart(startDate) && !isOpenEnd(endDate)){
                defaultMessage = "before " + formatDate(endDate);
            }
        }
        return defaultMessage;
    }

    private static boolean isSameDay(Date date1, Date date2) {
        boolean isSame = false;
        if(date1!=null && date2!=null){
            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar1.setTime(date1);
            calendar2.setTime(date2);
            // Compares year and day of year in the default time zone, so 23:00 on one day and
            // 01:00 the next day are different days.
            isSame = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        }

        return isSame;
    }

    private static String formatDate(Date date) {
        java.text.DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(date);
    }

    private static boolean isOpenStart(Date date) {
        if(date == null || date.getTime() <= TimeUnit.DAYS.toMillis(1)){
            return true;
        }

        return false;
    }

    private static boolean isOpenEnd(Date date) {
        // Measures back from Long.MAX_VALUE milliseconds, mirroring the one-day margin that
        // isOpenStart keeps after epoch zero.
        if(date == null || new Date(Long.MAX_VALUE).getTime() - date.getTime() <= TimeUnit.DAYS.toMillis(1)){
            return true;
        }

        return false;
    }

    
}
