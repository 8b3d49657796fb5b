package studio.torlenex.bukkit.globalmarketplus.category;

import java.util.Calendar;

// A date and time of the recorder's queries; a part that is not set is -1 (month counted from 1).
public class EventDateTime {

    private int year = -1;
    private int month = -1;
    private int day = -1;
    private int hour = -1;
    private int minute = -1;
    private int second = -1;

    public void update() {
        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    // The moment in milliseconds, as the recorder stores EventTime: today when no date is set, midnight when no time is set
    public String getTimeString() {
        Calendar calendar = Calendar.getInstance();
        if (year != -1 && month != -1 && day != -1) {
            calendar.set(year, month - 1, day);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour != -1 ? hour : 0);
        calendar.set(Calendar.MINUTE, minute != -1 ? minute : 0);
        calendar.set(Calendar.SECOND, second != -1 ? second : 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return String.valueOf(calendar.getTimeInMillis());
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

}
