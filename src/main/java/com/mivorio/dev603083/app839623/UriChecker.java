package com.mivorio.dev603083.app839623;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the links a website screen meets.
 */
public class UriChecker {
  /** Links with this scheme open a screen of the app (see IntentHelper.openInternalLink). */
  private static final String APP_SCHEME = "mivorio";

  private static final int MAX_DISPLAY_LENGTH = 40;

  /** True for an in-app link: mivorio://ScreenClassName/page.html. */
  public static boolean isCustomSchemeUri(Uri uri) {
    return APP_SCHEME.equals(uri.getScheme());
  }

  /** True for a web link (http or https), which stays in the WebView. */
  public static boolean shouldLoadInWebView(Uri uri) {
    return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
  }

  /** The link as a user reads it: the whole link with its %-escapes decoded. */
  public static String toDisplayString(Uri uri) {
    return Uri.decode(uri.toString());
  }

  /** A display string cut to MAX_DISPLAY_LENGTH characters, ending in an ellipsis when cut. */
  public static String shortenForDisplay(String displayString) {
    if (displayString.length() <= MAX_DISPLAY_LENGTH) {
      return displayString;
    }
    return displayString.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
  }

  /** The number of a tel: link with its separators dropped: tel:+1 (555) 010-99 gives +155501099. */
  public static String getPhoneNumber(Uri uri) {
    return PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
  }

  /** A tel: link reduced to its number, as the dialer takes it. */
  public static Uri normalizePhoneUri(Uri uri) {
    return Uri.fromParts("tel", getPhoneNumber(uri), null);
  }
}
