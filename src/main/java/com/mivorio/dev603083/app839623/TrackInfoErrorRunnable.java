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
        // 1 is Toast.LENGTH_LONG. Dialog 3 is cleared before the message is shown.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Activity podcast;
}
