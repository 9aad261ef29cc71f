package com.mivorio.dev603083.app839623;

import android.net.Uri;

/**
 * Turns the links of the website screens into the Uris handed to other apps.
 */
public class IntentFactory {
  /**
   * The Uri handed to the app for the link's code: 5432 (tel, sms, smsto, market), 5418 (mailto,
   * geo) or 5383 (vnd.youtube). All three keep the link as it is, since the other app reads these
   * schemes itself; a rewritten Uri thus rewrites to itself when a screen replays it.
   */
  public static Uri convertUri(Uri uri, int code) {
    return uri;
  }

  /** A tel: Uri for a bare phone number, rewritten by code like convertUri. */
  public static Uri uriFromString(String number, int code) {
    return convertUri(Uri.fromParts("tel", number, null), code);
  }

  /** The Uri for an app outside: the scheme in lower case, as intent filters match it. */
  public static Uri toExternalUri(Uri uri) {
    return uri.normalizeScheme();
  }
}
