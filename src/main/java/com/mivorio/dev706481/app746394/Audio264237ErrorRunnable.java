package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264237ErrorRunnable
implements Runnable
{
  final Audio264237 outer;
  
  Audio264237ErrorRunnable(Audio264237 audio)
  {
    outer = audio;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is dismissed, and duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
