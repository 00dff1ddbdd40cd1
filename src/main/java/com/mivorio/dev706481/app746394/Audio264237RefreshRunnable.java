/*
 * Shows Audio264237's info dialog from the item alone: the progress dialog goes, the lookup's task
 * and pending item are cleared, the detail fields are emptied and resetTrackInfoScroll is called
 * before the dialog is shown.
 */
package com.mivorio.dev706481.app746394;

final class Audio264237RefreshRunnable
implements Runnable
{
  final Audio264237 outer;
  final AudioItem item;
  
  Audio264237RefreshRunnable(Audio264237 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(Audio264237.GET_TRACK_INFO);
    outer.endTrackInfoLookup();
    outer.clearPendingTrackInfoItem();
    // This fills only the title and description from the item and clears artist, album, genre and
    // comment.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio264237.TRACK_INFO);
  }
}
