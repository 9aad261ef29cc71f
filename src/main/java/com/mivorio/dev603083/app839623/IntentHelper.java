package com.mivorio.dev603083.app839623;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links of the website screens: in-app links, the browser and the messaging app.
 */
public class IntentHelper {
  /** Extra of a website screen: asset sub-path ("/page.html") of its bundled page to open. */
  private static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev603083.app839623.NAVIGATION_PAGE";

  /**
   * Opens an in-app link mivorio://ScreenClassName/page.html: starts that screen of the app with
   * the path ("/page.html") as its NAVIGATION_PAGE extra. False when the app has no such screen.
   */
  public static boolean openInternalLink(Context context, Uri uri) {
    Intent intent = new Intent();
    intent.setClassName(context, IntentHelper.class.getPackage().getName() + "." + uri.getHost());
    intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  /** Opens the URL in the browser; throws ActivityNotFoundException when there is none. */
  public static void openInBrowser(Context context, String url) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** The intent that opens the messaging app: smsto: links send to the number, sms: links view it. */
  public static Intent createSmsIntent(Uri uri, String scheme) {
    return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
  }
}
