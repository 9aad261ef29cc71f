package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Player times as "m:ss" and download progress as text for the status line; byte counts scaled
 * to fit an int ProgressBar.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  /** A position in milliseconds as "m:ss"; 0 gives "0:00". */
  public static String formatPosition(int ms) {
    return formatDuration(ms / 1000);
  }

  /** A duration in seconds as "m:ss". */
  public static String formatDuration(int seconds) {
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

  /** Bytes done of total, filled into the downloading_x_of_y_bytesize template. */
  public static String formatTransferProgress(Context context, long done, long total, String format) {
    return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
  }

  /** Bytes done with no known total, filled into the downloading_x_bytesize template. */
  public static String formatTransfer(Context context, long done, String format) {
    return String.format(format, Formatter.formatFileSize(context, done));
  }

  /** Kilobytes, so that byte counts of large files fit a ProgressBar's int range. */
  public static int scaleProgress(long bytes) {
    return (int) (bytes / 1024);
  }
}
