package de.dorraren.btb.helper;

import android.content.Context;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

	/**
	 * 
	 * Vergleich zweier Datumswerte.
	 * 
	 * @param date1 Das erste DateValue
	 * @param date2 Das zweite DateValue
	 * @return Ergebnis des Vergleichs: -1: date1 &lt; date2, 0: date1 == date2, 1: date1 &gt; date2
	 */
	static public int CompareDates(Date date1, Date date2)
	{
		// Only year, month and day are compared, so two instants on the same calendar day count as
		// equal whatever their time.
		Calendar calendar1 = getCalendar(date1);
		Calendar calendar2 = getCalendar(date2);
		// Starts at -1, so every branch that proves neither "later" nor "equal" falls through to
		// "earlier".
		int result = -1;
		int year1 = calendar1.get(Calendar.YEAR);
		int month1 = calendar1.get(Calendar.MONTH);
		int day1 = calendar1.get(Calendar.DAY_OF_MONTH);
		int year2 = calendar2.get(Calendar.YEAR);
		int month2 = calendar2.get(Calendar.MONTH);
		int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

		if (year1 >= year2)
		{
			if (year1 > year2)
			{
				result = 1;
			}
			else if (month1 >= month2)
			{
				if (month1 > month2)
				{
					result = 1;
				}
				else if (day1 >= day2)
				{
					if (day1 > day2)
					{
						result = 1;
					}
					else
					{
						result = 0;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @return DateValue des aktuellen Tages ohne Uhrzeit
	 */
	public static Date getDateToDay() 
	{
		// Gives midnight at the start of today in the default time zone.
		Calendar curDate = Calendar.getInstance();
		curDate.set(Calendar.HOUR_OF_DAY, 0);
		curDate.set(Calendar.MINUTE, 0);
		curDate.set(Calendar.SECOND, 0);
		curDate.set(Calendar.MILLISECOND, 0);
		return curDate.getTime();
	}
	
	/**
	 * Wandelt einen Text in yyyy-MM-dd formatierten Datum-String in einen Datumswert. 
	 * @param xmlDate der yyyy-MM-dd formatierte Datum-String
	 * @return der Datumswert
	 */
	public static Date DateFromXml(String xmlDate) 
	{
		// Any parse failure, including null input, returns the 2000-01-01 sentinel rather than
		// null; callers test it with isDateUndef.
		Date date = DateHelper.getDateUndef();
		String format = "yyyy-MM-dd";
		// The parser is lenient and stops at the end of the pattern, so "2013-13-01" rolls over to
		// January 2014 and "2013-05-07T10:00" still parses as 7 May.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.ENGLISH);
		
		try
		{
			date = dateFormatter.parse(xmlDate);
		}
		catch (Exception e) 
		{
			date = DateHelper.getDateUndef(); 
		}
		
		return date;
	}	
	
	/**
	 * Wandelt einen Datumswert in einen yyyy-MM-dd formatierten Datum-String
	 * @param date der Datumswert
	 * @return der yyyy-MM-dd formatierte Datum-String
	 */
	public static String DateToXml(Date date) 
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		return dateFormatter.format(date);
	}	
	
	/**
	 * 
	 * Umwandlung eines Datumswertes in einen in ein entsprechend des jeweiligen Locales
	 * formatierten Datum-String 
	 * 
	 * @param ctx
	 *            Activity-Context
	 * @param value
	 *            der umzuwandelnde Datumswert
	 * @return die Zeichenkette
	 */
	public static String DateToString(Context ctx, Date value) 
	{
		// The sentinel date is shown as this placeholder instead of a real-looking 01.01.2000.
		String resultText = "--.--.----";
		if (!isDateUndef(value))
		{
			DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
			resultText = dateFormatter.format(value);
		}
		return resultText;		
	}

	/**
	 * 
	 * Umwandlung eines Datumswertes in einen in ein entsprechend eines vorgebenen Formates
	 * formatierten Datum-String 
	 * 
	 * @param date
	 *            der umzuwandelnde Datumswert
	 * @param format
	 *           Das Format des Datumswertes
	 * @return die Zeichenkette
	 */
	public static String DateToStringByFormat(Date date, String format)
	{
		// The sentinel always yields this fixed text, whatever format was requested.
		String result = "20000101";
		if (!DateHelper.isDateUndef(date))
		{
			SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.ENGLISH);
			result = dateFormatter.format(date);
		}
		return result;
	}

	/**
	 * 
	 * Umwandlung eines in einen in ein entsprechend des jeweiligen Locales
	 * formatierten Datum-String in einen Datumswert
	 * 
	 * @param ctx
	 *            Activity-Context
	 * @param formattedText
	 *            der zu formatierende Text
	 * @return die Zeichenkette
	 */
	public static Date DateFromDateTimeString(Context ctx, String formattedText)
	{
		// formattedText must not be null. Text such as "2013-05-07T15:30:00" is split at the two
		// dashes and the 'T' into 2013, 5 and 7; any other shape goes to the locale parser.
		int dateIndexOne  = formattedText.indexOf('-');
		int dateIndexTwo  = formattedText.indexOf('-', dateIndexOne + 1);
		int dateIndexTime = formattedText.indexOf('T');

		if (dateIndexOne >= 0 && dateIndexTwo > dateIndexOne && dateIndexTime > dateIndexTwo)
		{
			String subYear = formattedText.substring(0, dateIndexOne);
			String subMonth = formattedText.substring(dateIndexOne + 1, dateIndexTwo);
			String subDay = formattedText.substring(dateIndexTwo + 1, dateIndexTime);
			return getDate(NumericHelper.IntFromString(subYear, 2000),
					NumericHelper.IntFromString(subMonth, 1), NumericHelper.IntFromString(subDay, 1));
		}
		else
		{
			return DateFromString(ctx, formattedText);
		}
	}
	
	
	/**
	 * 
	 * Umwandlung eines in einen in ein entsprechend des jeweiligen Locales
	 * formatierten Datum-String in einen Datumswert
	 * 
	 * @param ctx
	 *            Activity-Context
	 * @param formattedText
	 *            der zu formatierende Text
	 * @return die Zeichenkette
	 */
	public static Date DateFromString(Context ctx, String formattedText)
	{
		Date result = null;
		// Uses the device's short date format; a parse failure gives the sentinel.
		DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
		result = getDateUndef();
		try
		{
			result = dateFormatter.parse(formattedText);
		} 
		catch (Exception e) 
		{
			result = getDateUndef();
		}

		return result;
	}

	/**
	 * Liest einen Datumswert aus einem BasteltischData-XML String aus
	 * 
	 * @param formattedText
	 * @param locale
	 * @return
	 */
	public static Date DateFromString(String formattedText, Locale locale)
	{
		Date result = null;
		// Uses the SHORT date style of the given locale; a parse failure gives the sentinel.
		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		result = getDateUndef();
		try
		{
			result = dateFormatter.parse(formattedText);
		} 
		catch (Exception e) 
		{
			result = getDateUndef();
		}

		return result;
	}
	
	/**
	 * Generiert einen Datumswert aus dem Jahr, dem Monat und dem Tag
	 * @param year Das Jahr (z.B. 2013)
	 * @param month Der Monat (1 - 12)
	 * @param day Der Tag (1 - 31)
	 * @return Der Datumswert
	 */
	public static Date getDate(int year, int month, int day) 
	{
		// Starts from the current instant, so a month outside 1-12 matches no case below and
		// leaves the current month in place.
		Calendar value = Calendar.getInstance();
		value.set( Calendar.YEAR, year );
		value.set( Calendar.DAY_OF_MONTH, day );
		value.set( Calendar.HOUR_OF_DAY, 0 );
		value.set( Calendar.MINUTE, 0); 
		value.set( Calendar.SECOND, 0); 
		value.set( Calendar.MILLISECOND, 0); 		
		// Maps the 1-based month to Calendar's 0-based constants. The calendar is lenient, so
		// getDate(2013, 2, 30) yields 2 March 2013.
		switch(month)
		{
		case 1: value.set( Calendar.MONTH, Calendar.JANUARY ); break;
		case 2: value.set( Calendar.MONTH, Calendar.FEBRUARY ); break;
		case 3: value.set( Calendar.MONTH, Calendar.MARCH ); break;
		case 4: value.set( Calendar.MONTH, Calendar.APRIL ); break;
		case 5: value.set( Calendar.MONTH, Calendar.MAY ); break;
		case 6: value.set( Calendar.MONTH, Calendar.JUNE ); break;
		case 7: value.set( Calendar.MONTH, Calendar.JULY ); break;
		case 8: value.set( Calendar.MONTH, Calendar.AUGUST ); break;
		case 9: value.set( Calendar.MONTH, Calendar.SEPTEMBER ); break;
		case 10: value.set( Calendar.MONTH, Calendar.OCTOBER ); break;
		case 11: value.set( Calendar.MONTH, Calendar.NOVEMBER ); break;
		case 12: value.set( Calendar.MONTH, Calendar.DECEMBER ); break;						
		}  
		return value.getTime();
	}	

	/**
	 * Erzeugt einen Nicht-Null-Datumswert fuer einen ungueltigen Datumswert.
	 * @return Der generierte Datumswert
	 */
	public static Date getDateUndef() 
	{
		// A real date of 1 January 2000 cannot be told apart from this sentinel and counts as
		// undefined.
		return getDate(2000, 1, 1);
	}
	
	public static Calendar getCalendar(Date value) 
	{
		// value must not be null; fields are read in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		return calendar; 
	}
	
	/**
	 * Liest das Jahr aus einem Datumswert aus.
	 * @param value Der Datumswert aus dem das Jahr ausgelesen werden soll
	 * @return Das Jahr
	 */
	public static int getYear(Date value) 
	{
		return getCalendar(value).get(Calendar.YEAR); 
	}
	
	/**
	 * Liest den Monat aus einem Datumswert aus.
	 * @param value Der Datumswert aus dem der Monat ausgelesen werden soll
	 * @return Der Monat (0-11)
	 */
	public static int getMonth(Date value)
	{
		return getCalendar(value).get(Calendar.MONTH);
	}
	
	/**
	 * Liest den Monatstag aus einem Datumswert aus.
	 * @param value Der Datumswert aus dem der Monatstag ausgelesen werden soll
	 * @return Der Tag (1-31)
	 */
	public static int getDay(Date value) 
	{
		return getCalendar(value).get(Calendar.DAY_OF_MONTH); 
	}
	
	/**
	 * Prueft die Gueltigkeit des Datumswertes.
	 * @param value Der zu pruefende Wert
	 * @return true - kein gueltiger Wert
	 */
	public static boolean isDateUndef(Date value) 
	{
		int year = DateHelper.getYear(value);
		int month = DateHelper.getMonth(value);
		int day = DateHelper.getDay(value);
		// Calendar months are 0-based, so 0 here is January; the time of day is not checked.
		return (year == 2000 && month == 0 && day == 1);
	}
	
	/**
	 * Liefert einen Time-Instance passend zum uebergebenen Datumswert inklusive Uhrzeit.
	 * @param value Der Datumswert, auf den der zurueckgegebene Time angepasst werden soll
	 * @return Time-Instance passend zum Datumswert
	 */
	public static Time getTime(Date value) 
	{
		// Calendar and Time both use 0-11 months, so the month passes through unchanged.
		Time result = new Time();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		result.set(
				calendar.get(Calendar.SECOND),
				calendar.get(Calendar.MINUTE), 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.DAY_OF_MONTH), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.YEAR));
		return result;
	}
	
	/**
	 * Konvertiert einen xmlTime-String (z.B. 15:30:00) in einen Time-Wert. Ungueltige Bestandteile werden auf 0 gesetzt.
	 * @param timeXml
	 * @return
	 */
	public static Time TimeFromXml(String timeXml) 
	{
		// The result keeps the sentinel date from getTimeUndef, so a parsed "00:00:00" also
		// satisfies isTimeUndef.
		Time result = getTimeUndef();
		int hour = 0, minute = 0, second = 0;
		int timePosOne  = (timeXml != null) ? timeXml.indexOf(":") : -1;
		int timePosTwo  = (timeXml != null) ? timeXml.lastIndexOf(":") : -1;
		if (timeXml != null && timeXml.length() > 0)
		{
			// A leading colon, as in ":30", leaves both hour and minute at 0, because the minute
			// branches below also need timePosOne > 0.
			if (timePosOne > 0)
			{
				hour = NumericHelper.IntFromString(timeXml.substring(0, timePosOne),0);
			}
			// Two distinct colons, as in "15:30:00", give 15, 30 and 0. With a single colon, as in
			// "15:30", both positions are equal and the else branch reads only the minute.
			if (timePosTwo > timePosOne + 1)
			{
				minute = NumericHelper.IntFromString(timeXml.substring(timePosOne + 1, timePosTwo), 0);
				second = NumericHelper.IntFromString(timeXml.substring(timePosTwo + 1), 0);
			}
			else if (timePosOne > 0)
			{
				minute = NumericHelper.IntFromString(timeXml.substring(timePosOne + 1),0);
				second = 0;
			}
		}
		result.set(second, minute, hour, result.monthDay, result.month, result.year);
		return result;
	}

	public static Time TimeFromDateTimeString(String timeXml) 
	{
		// timeXml must not be null. For "2013-05-07T15:30:00+02:00", T is at 10 and '+' at 19, so
		// "15:30:00" is passed on. A '+' or '-' offset is cut off; text without a 'T' is passed on
		// whole.
		int tPos = timeXml.indexOf('T');
		int timeStartPos = tPos + 1;
		int colonPos1  = timeXml.indexOf(':', timeStartPos);
		int colonPos2  = timeXml.indexOf(':', colonPos1 + 1);
		int timeEndPos  = timeXml.indexOf('+', colonPos2 + 1);
		if (timeEndPos < 0)
			timeEndPos = timeXml.indexOf('-', timeStartPos);
		
		String timeParsed = (tPos > 0 ? timeXml.substring(timeStartPos, (timeEndPos < 0 ? timeXml.length() : timeEndPos)) : timeXml);
		return TimeFromString(timeParsed);
	}
	
	/**
	 * Konvertiert einen xmlTime-String ('hh:mm' - z.B. 15:30) in einen Time-Wert. Ungueltige Bestandteile werden auf 0 gesetzt.
	 * @param timeXml
	 * @return
	 */
	public static Time TimeFromString(String timeXml) 
	{
		return TimeFromXml(timeXml);
	}
	
	/**
	 * Konvertiert einen Time in einen Xml-String ('hh:mm:ss')
	 * @param value
	 * @return
	 */
	public static String TimeToXml(Time value) 
	{
		// z.B. 15:30:00
		String result = NumericHelper.IntToString(value.hour, 2) + ":" + NumericHelper.IntToString(value.minute, 2) + ":" + NumericHelper.IntToString(value.second, 2); 
		return result;
	}

	/**
	 * Konvertiert einen Time in einen String ('hh:mm')
	 * @param value
	 * @return
	 */
	public static String TimeToStringHourMinutes(Time value) 
	{
		// z.B. 15:30
		String result = NumericHelper.IntToString(value.hour, 2) + ":" + NumericHelper.IntToString(value.minute, 2);
		return result;
	}

	/**
	 * Erzeugt einen Nicht-Null-Timewert fuer einen ungueltigen Timewert.
	 * @return Der generierte Timewert
	 */
	public static Time getTimeUndef() 
	{
		Time result = new Time();
		// Time months are 0-based, so month 1 makes this sentinel 1 February 2000, and isTimeUndef
		// checks the same fields.
		result.set(0, 0, 0, 1, 1, 2000);
		return result;
	}

	/**
	 * Prueft die Gueltigkeit des Timewertes.
	 * @param time Der zu pruefende Wert
	 * @return true - kein gueltiger Wert
	 */
	public static boolean isTimeUndef(Time time) 
	{
		return (time.year == 2000 && time.month == 1 && time.monthDay == 1 && time.hour == 0 && time.minute == 0 && time.second == 0);
	}	
	
	/**
	 * 
	 * Vergleich zweier Uhrzeiten.
	 * 
	 * @param time1 Die erste Uhrzeit
	 * @param time2 Die zweite Uhrzeit
	 * @return Ergebnis des Vergleichs: -1: time1 &lt; time2, 0: time1 == time2, 1: time1 &gt; time2
	 */
	static public int CompareTimes(Time time1, Time time2)
	{
		// Only hour, minute and second are compared; the date part is ignored.
		int result = -1;

		if (time1.hour >= time2.hour)
		{
			if (time1.hour > time2.hour)
			{
				result = 1;
			}
			else if (time1.minute >= time2.minute)
			{
				if (time1.minute > time2.minute)
				{
					result = 1;
				}
				else if (time1.second >= time2.second)
				{
					if (time1.second > time2.second)
					{
						result = 1;
					}
					else
					{
						result = 0;
					}
				}
			}
		}
		return result;
	}
	
}
