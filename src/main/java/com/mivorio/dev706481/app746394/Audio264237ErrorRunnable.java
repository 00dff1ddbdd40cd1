/*
 * Removes Audio264237's progress dialog and shows a long toast when its track info lookup can't
 * start.
 */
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
    outer.removeDialog(Audio264237.GET_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
