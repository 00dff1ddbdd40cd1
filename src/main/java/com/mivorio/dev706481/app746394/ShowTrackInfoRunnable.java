package com.mivorio.dev706481.app746394;

/**
 * A runnable object that will be executed on Player's UI thread
 * to display playlist information in a track information dialog.
 */

final class ShowTrackInfoRunnable implements Runnable
{

   //
   // PRIVATE MEMBERS
   //

   private final AudioItem item;
   private final Audio264266 owner;


   //
   // PUBLIC INTERFACE
   //

   /**
    * Fills in TrackInfo details with those from the given playlist
    * item and shows the dialog.
    */
   @Override
   public final void run()
   {

      //
      // Remove the busy dialog, if it is there, and end the lookup
      //

      owner.removeDialog( Audio264266.PROGRESS_TRACK_INFO );
      owner.endTrackInfoLookup();
      owner.clearPendingTrackInfoItem();

      //
      // Plug the playlist title and description into the trackInfo fields
      //

      owner.trackInfoTitle = item.title;
      // Only item data is available on this path, so the fetched fields stay blank.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();

      //
      // Show the dialog
      //

      owner.showingTrackInfo = true;
      // Shows the same dialog as TrackInfoReadyCallback.
      owner.showDialog( Audio264266.SHOW_TRACK_INFO );

   } // run()


   //
   // CONSTRUCTION AND INITIALISATION
   //

   /**
    * Constructor. Sets their values.
    *
    * @param owner The owner of this object.
    * @param item  The item whose information is shown.
    */
   ShowTrackInfoRunnable(
         final Audio264266 owner ,
         final AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   } // Constructor()

} // class ShowTrackInfoRunnable
