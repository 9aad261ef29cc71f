/*
 * Clears dialog 3 and shows a long toast saying the track info could not be got. The AudioItem
 * argument is not stored.
 */
package com.mivorio.dev603083.app839623;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Activity activity, AudioItem audioitem)
    {
        podcast = activity;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is cleared before the message is shown.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Activity podcast;
}
