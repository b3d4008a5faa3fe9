/*
 * Static converters between java.util.Date, date4j DateTime and server times in epoch seconds, all
 * through TimeZone.getDefault(), so results follow the device's current zone.
 */
package cn.com.pelrovio.projectk.pubv.clender;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.TimeZone;

/**
 * Conversions between Date, date4j DateTime and server times, in the default time zone.
 */
public class CalendarHelper {

	public static DateTime convertDateToDateTime(Date date) {
		return DateTime.forInstant(date.getTime(), TimeZone.getDefault());
	}

	public static Date convertDateTimeToDate(DateTime dateTime) {
		return new Date(dateTime.getMilliseconds(TimeZone.getDefault()));
	}

	/**
	 * Takes a server time in epoch seconds, as every caller passes it.
	 */
	public static DateTime convertTimeMillisToDateTime(long seconds) {
		// Multiplies by 1000; a value already in milliseconds would come out 1000 times too far
		// from the epoch.
		return DateTime.forInstant(seconds * 1000L, TimeZone.getDefault());
	}
}
