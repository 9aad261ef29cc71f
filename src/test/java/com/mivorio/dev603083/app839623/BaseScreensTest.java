/*
 * Checks the shared screen base class and two real screens under Robolectric. Screen is a minimal
 * MivorioActivity subclass whose parent is taken from the home screen's class array and which
 * counts delayed ad loads. The tests cover the home list contents, opening an entry, and Up from
 * the home screen. They also cover the toolbar title, an ad load that comes only after the main
 * looper advances three seconds, and an Up that starts the home screen with CLEAR_TOP and
 * finishes. The preferences test reads the play mode summary, changes it through the list dialog,
 * and checks the stored value.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {
  /** A screen as the twelve are written, with the home screen as parent. */
  public static class Screen extends MivorioActivity {
    /**
     * Static, so one checker serves every Screen instance.
     */
    private static MivorioActivity.NavigationChecker checker = new MivorioActivity.NavigationChecker();
    /**
     * Counts the calls that reach onDelayedAdLoad, after the base behavior has run.
     */
    int delayedAdLoads;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Website624970_activity_title);
    }

    /**
     * A bare TextView is enough content, since the tests look only at the toolbar and navigation.
     */
    @Override protected void setContentView() { setContentView(new TextView(this)); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * The parent classes come from the home screen's array, which makes Up lead to MainActivity.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() { return checker.isParentReachable(this, "material"); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
    @Override protected String getActivityTypeForAnalytics() { return "Website"; }
    @Override public void onDelayedAdLoad() { super.onDelayedAdLoad(); delayedAdLoads++; }
  }

  @Test
  public void homeListsTheNineScreensAndOpensTheChosenOne() {
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ListView list = home.findViewById(R.id.main_list);

    assertEquals(9, list.getAdapter().getCount());
    assertEquals("Podcast 39962", list.getAdapter().getItem(0));
    assertEquals("Website 624978", list.getAdapter().getItem(8));
    // Clicking position 3 starts the screen listed fourth.
    list.performItemClick(null, 3, 3);
    assertEquals("com.mivorio.dev603083.app839623.Website624970", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    // The home screen is its own parent: Up leads nowhere.
    shadowOf(home).clickMenuItem(android.R.id.home);
    assertNull(shadowOf(home).getNextStartedActivity());
  }

  @Test
  public void screenHasTitledToolbarLoadsAdLaterAndGoesUpHome() {
    Screen screen = Robolectric.setupActivity(Screen.class);

    // The content view's first child is the screen's root layout, and the toolbar is that layout's
    // first child.
    ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Website 624970", ((Toolbar) root.getChildAt(0)).getTitle().toString());
    // No ad load before the clock moves, and exactly one after it advances three seconds.
    assertEquals(0, screen.delayedAdLoads);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(1, screen.delayedAdLoads);

    shadowOf(screen).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    // Up clears the stack above the home screen and finishes this screen.
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void preferencesShowPlayModeAndStoreTheChoice() {
    // STREAM is the default before any choice is stored.
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    PodcastPreferences preferences = Robolectric.setupActivity(PodcastPreferences.class);
    shadowOf(Looper.getMainLooper()).idle();
    // The preference list is the first child of the content container, and the play mode is its
    // first item.
    ListView list = (ListView) ((ViewGroup) preferences.findViewById(R.id.podcast_pref_content)).getChildAt(0);
    Preference playMode = (Preference) list.getAdapter().getItem(0);
    assertEquals("Stream", playMode.getSummary().toString());

    list.performItemClick(null, 0, 0);
    AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 is the download-then-play choice.
    shadowOf(choices).clickOnItem(1);
    // The choice dismisses the dialog through a View.post that Robolectric leaves queued.
    choices.dismiss();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("Download, then play", playMode.getSummary().toString());
    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
  }
}
