package com.fenbelio.adwell.model;

import com.fenbelio.adwell.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendars are bit-packed. Bit (offset % 8) of byte (offset / 8) is set when the day that many
 * days after the reference date is booked. 24 bytes hold offsets 0..190 and 48 bytes hold 0..365.
 */
public class CalendarHelper {
   private static final String LOG_TAG = "CalendarHelper";

   private static final int CALENDAR_BYTES_SHORT = 24;
   private static final int CALENDAR_BYTES_LONG = 48;

   // The max offset is the number of days from today for which we store availability data
   private static final int MAX_OFFSET_SHORT = 190;
   private static final int MAX_OFFSET_LONG = 365;
   
   public enum DayType {UNKNOWN, AVAILABLE, BOOKED, BOOKED_CHECKIN}
   
   /**
    * Determines whether a byte array represents calendar data.
    * 
    * @param calendar  An encoded byte array
    */
   public static boolean validCalendar(byte[] calendar) {
      return (calendar != null && 
            (calendar.length == CALENDAR_BYTES_SHORT || calendar.length == CALENDAR_BYTES_LONG));
   }
   
   /**
    * Determines whether the calendar is valid and holds booking data. A set top bit
    * in the last byte marks a calendar without data.
    * 
    * @param calendar  An encoded byte array
    */
   public static boolean hasCalendarData(byte [] calendar) {
      // The flag is bit 191 in a 24-byte calendar and bit 383 in a 48-byte one. Both lie beyond
      // the last day offset, so the flag never collides with a day bit.
      return (validCalendar(calendar) && (calendar[calendar.length - 1] & (1 << 7)) == 0);
   }
   
   /**
    * For the given byte array, determine the max offset for which we can check
    * for booked days.
    * 
    * @param calendar  An encoded byte array
    */
   private static int maxOffset(byte[] calendar) {
      int maxOffset = -1;
      if (calendar != null) {
         if (calendar.length == CALENDAR_BYTES_SHORT) {
            maxOffset = MAX_OFFSET_SHORT;
         } else if (calendar.length == CALENDAR_BYTES_LONG) {
            maxOffset = MAX_OFFSET_LONG;
         }
      }
      return maxOffset;
   }
   
   /**
    * For the given byte array, determine whether it is booked for a given
    * day. This call is a helper which calculates the offset and then uses
    * the other call to check for that offset.
    * 
    * @param calendar  An encoded calandar
    * @param today  The reference date
    * @param nextDay  The day to check
    */
   public static boolean isBooked(byte[] calendar, Date today, Date nextDay) {
      return isBooked(calendar, calcOffset(today, nextDay));
   }
   
   /**
    * For the given byte array, determine whether it is booked at a given offset.
    * 
    * @param calendar  An encoded calandar
    * @param offset  The offset into the calendar to check for booked status
    */
   public static boolean isBooked(byte[] calendar, int offset) {
      boolean booked = false;

      // Out-of-range offsets and invalid calendars read as not booked rather than raising an
      // error.
      if (!validCalendar(calendar) || offset < 0 || offset > maxOffset(calendar)) {
         booked = false;
      } else {
         // Find the byte which contains the bit associated to the offset
         int index = offset / Byte.SIZE;

         // Find the appropriate bit within that byte defining the occupancy of the day
         int bitPosition = offset % Byte.SIZE;
         int pattern = 1 << bitPosition;

         booked = (calendar[index] & pattern) > 0;
      }

      return booked;
   }

   /**
    * For the given byte array, find the day type for a given day.
    * (booked on checkin, booked otherwise, etc.) This call is a helper 
    * which calculates the offset and then uses the other call to
    * check for that offset.
    * 
    * @param calendar  An encoded calandar
    * @param today  The reference date
    * @param nextDay  The day to check
    */
   public static DayType getDayType(byte[] calendar, Date today, Date nextDay) {
      return getDayType(calendar, calcOffset(today, nextDay));
   }
   
   /**
    * For the given byte array, find the day type for a given offset.
    * (booked on checkin, booked otherwise, etc.)
    * 
    * @param calendar  An encoded calandar
    * @param offset  The offset into the calendar to check for the day type
    */
   public static DayType getDayType(byte[] calendar, int offset) {
      DayType dayType = DayType.UNKNOWN;

      // A booked day at offset 0 is always BOOKED, because the day before it is not stored.
      if(isBooked(calendar, offset)) {
         //Adjust numbers so as not to check out of bounds
         if (offset > 0) {
            // See if a check in date
            if(!isBooked(calendar, offset - 1)) {
               dayType = DayType.BOOKED_CHECKIN;
            } else {
               dayType = DayType.BOOKED;
            }
         } else {
            dayType = DayType.BOOKED;
         }
         
      } else { 
         // An unbooked day is AVAILABLE only when the calendar carries data; otherwise it is
         // UNKNOWN.
         if (hasCalendarData(calendar)) {
            dayType = DayType.AVAILABLE;
         }
      }

      return dayType;
   }
   
   /**
    * For the given byte array, determine if it is available for the given
    * range (checkin inclusive, checkout exclusive). This call is a helper 
    * which calculates the offsets and then uses the other call to check
    * for those offsets.
    * 
    * @param calendar  An encoded calandar
    * @param today  The reference date
    * @param dateIn  The checkin date
    * @param dateOut  The checkout date
    */
   public static boolean isAvailable(byte[] calendar, Date today, 
         Date dateIn, Date dateOut) {
      return isAvailable(calendar, calcOffset(today, dateIn), calcOffset(today, dateOut));
   }

   /**
    * For the given byte array, determine if it is available for the given
    * range (checkin inclusive, checkout exclusive). 
    * 
    * @param calendar  An encoded calandar
    * @param begin  The checkin offset
    * @param end  The checkout offset
    */
   public static boolean isAvailable(byte[] calendar, int begin, int end) {
      boolean available = false;

      // A negative begin covers calcOffset's -1 for null or past dates. An empty or reversed range
      // is rejected.
      if (begin < 0 || begin >= end) {
         Log.w(LOG_TAG, "Invalid date range for availability query");
      } else if (!hasCalendarData(calendar) || end - 1 > maxOffset(calendar)) {
         // We don't have enough data to give an answer
         available = false;
      } else {
         available = true;
         for (int i = begin; i < end; i++) {
            if (isBooked(calendar, i)) {
               available = false;
               break;
            }
         }
      }

      return available;
   }

   /**
    * Calculates the number of whole days (in GMT) from the reference date
    * to the future date.
    * 
    * @param today  The reference date
    * @param checkin  The future date
    * @return the offset in days or -1 if the dates are invalid
    */
   public static int calcOffset(Date today, Date checkin) {
      int offset = -1;
      // The comparison uses full timestamps, so a checkin earlier on the same day as today still
      // gives -1.
      if (today == null || checkin == null || checkin.before(today)) {
         offset = -1;
      } else {
         // Both dates are truncated to GMT midnight. For example, today at 23:00 and checkin the
         // next day at 01:00 give offset 1.
         Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
         calendar.setTime(today);
         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MILLISECOND, 0);
         long todayVal = calendar.getTimeInMillis();
         calendar.setTime(checkin);
         calendar.set(Calendar.HOUR_OF_DAY, 0);
         calendar.set(Calendar.MINUTE, 0);
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MILLISECOND, 0);
         long futureVal = calendar.getTimeInMillis();
         // GMT days are exactly MS_PER_DAY long, so the division is exact.
         offset = (int)((futureVal - todayVal) / MS_PER_DAY);
      }
      return offset;
   }
   
   // Number of milliseconds per day
   private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

   /**
    * Create a booking calendar byte array from a list of dates. If no dates are
    * passed, returns null. 
    * 
    * @param today  The reference date
    * @param bookedDates  The dates that are booked
    * @return A byte array containing the booking info in a 48-byte packed array
    */
   public static byte[] generateCalendar(Date today, Date[] bookedDates) {
      // Always builds a 48-byte calendar. The highest settable offset, 365, falls in byte 45, so
      // the no-data flag stays clear.
      byte[] calendar = null;

      if (bookedDates == null || bookedDates.length == 0) {
         // Nothing to do
      } else {
         int todayValue = dateToJd(today);
         calendar = new byte[CALENDAR_BYTES_LONG];

         // The following way of grabbing maxOffset is just a hedge
         // in case we decide to store a smaller calendar altogether
         int maxOffset = maxOffset(calendar);
         
         int bookedValue = 0;
         int offset = 0;
         int wordIndex = 0;
         int wordOffset = 0;
         for (Date bookedDate : bookedDates) {
            bookedValue = dateToJd(bookedDate);
            // Difference of Julian day numbers. Today JD 2451545 and booked JD 2451550 give offset
            // 5.
            offset = (bookedValue - todayValue);
            // Dates before today or past maxOffset are dropped silently.
            if (offset < 0 || offset > maxOffset) {
               continue;
            } else {
               wordIndex = offset / Byte.SIZE;
               wordOffset = offset % Byte.SIZE;
               calendar[wordIndex] |= (1 << wordOffset);
            }
         }
      }
      
      return calendar;
   }
   
   /**
    * Convert a date to a Julian day number
    * 
    * @param date
    * @return the Julian day number
    */
   private static int dateToJd(Date date) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.setTime(date);
      int year = cal.get(Calendar.YEAR);
      int month = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DAY_OF_MONTH);
      // January and February count as months 11 and 12 of the prior year. For 1 Jan 2000: a=1,
      // y=6799, m=10, giving 2451545.
      int a = (month < 3 ? 1 : 0);
      int y = year + 4800 - a;
      int m = month + 12 * a - 3;
      return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
   }
}
