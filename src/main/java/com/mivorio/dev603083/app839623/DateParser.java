package com.mivorio.dev603083.app839623;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the date text of a feed item: the RFC 822 date of an RSS pubDate, with or without the day
 * name, or a plain ISO date or year.
 */
public class DateParser {
  private static final String[] PATTERNS = {
      "EEE, d MMM yyyy HH:mm:ss Z",
      "d MMM yyyy HH:mm:ss Z",
      "yyyy-MM-dd",
      "yyyy"
  };

  /**
   * Returns the date, or null when no pattern reads the text.
   */
  static Date parse(String text) {
    for (String pattern : PATTERNS) {
      // SimpleDateFormat is not thread-safe, so each call makes its own.
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setLenient(false);
      try {
        return format.parse(text.trim());
      } catch (ParseException e) {
        // try the next pattern
      }
    }
    return null;
  }
}
