package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264237ErrorRunnable
implements Runnable
{
  final Audio264237 this$0;
  
  Audio264237ErrorRunnable(Audio264237 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is dismissed, and duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
