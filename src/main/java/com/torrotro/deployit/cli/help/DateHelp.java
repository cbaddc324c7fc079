/*
 * Converts date strings between the CLI's month-first pattern and the server's year-first pattern,
 * URL-encodes them, and parses CLI dates into Joda LocalDate values.
 */
package com.torrotro.deployit.cli.help;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateHelp {
	public static final String DATE_FORMAT_FOR_SERVER = "yyyy-MM-dd";
	public static final String DATE_FORMAT_IN_CLI = "MM/dd/yyyy";
	/**
	 * DateTime Formatter with "MM/dd/yyyy" format
	 */
	public static final DateTimeFormatter FORMATTER_CLI = DateTimeFormat.forPattern(DATE_FORMAT_IN_CLI);

	/**
	 * Both formatters are created on each call, so concurrent callers share no SimpleDateFormat
	 * state. Passing DATE_FORMAT_IN_CLI then DATE_FORMAT_FOR_SERVER reorders month, day and year
	 * into year-month-day.
	 */
	public static final String transform(String dateAsString, String fromFormat, String toFormat) {
		try {
			DateFormat parseDateFormat = new SimpleDateFormat(fromFormat,Locale.ENGLISH);
			// Parsing and formatting both use UTC, so the day cannot shift between the two
			// patterns.
			parseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			DateFormat resultDateFormat = new SimpleDateFormat(toFormat,Locale.ENGLISH);
			resultDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			return resultDateFormat.format(parseDateFormat.parse(dateAsString));
		} catch (ParseException parseException) {
			// The ParseException is turned into an unchecked IllegalArgumentException that names
			// the expected input pattern.
			throw new IllegalArgumentException( String.format("Cannot parse date; should be in format %s", fromFormat));
		}
	}

	public static final String urlEncode(String date) {
		String charSet = "UTF-8";
		try {
			// URLEncoder escapes the slashes of a CLI date as %2F, so the date can travel as a
			// single query value.
			return URLEncoder.encode(date, charSet);
		} catch (UnsupportedEncodingException encodingException) {
			throw new IllegalArgumentException(String.
					format("Cannot parse date because of unsupported encoding; should be in %s encoding", charSet));
		}
	}

	/**
	 * Convert input date as String to joda time LocalDate
	 * input date as string is expected in "MM/dd/yyyy" format which is default for Command Line Interface
	 * @param cliDateString
	 * @return LocalDate
	 */
	public static LocalDate toLocalDate(String cliDateString) {
		// Joda throws IllegalArgumentException when the text does not match the MM/dd/yyyy
		// pattern.
		return LocalDate.parse(cliDateString, FORMATTER_CLI);
	}
}
