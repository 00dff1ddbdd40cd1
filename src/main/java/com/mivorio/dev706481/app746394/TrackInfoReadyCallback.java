package com.mivorio.dev706481.app746394;

/**
 * A callback that will handle the results of a TrackInfo request
 * and display those results.
 */

final class TrackInfoReadyCallback implements TrackInfoCallback
{

   //
   // PRIVATE MEMBERS
   //

   private final AudioItem item;
   private final Audio264266 owner;


   //
   // PUBLIC INTERFACE
   //

   @Override
   public final void onTrackInfo( final TrackInfo result )
   {

      //
      // Remove the busy dialog, if it is there, and end the lookup
      //

      owner.removeDialog( Audio264266.PROGRESS_TRACK_INFO );
      owner.endTrackInfoLookup();

      //
      // Plug the playlist title into the trackInfo fields
      //

      owner.trackInfoTitle = item.title;

      //
      // If the result is valid, use it
      //

      if ( result != null )
      {
         // The artist, album and year come from the result, while title and description come from
         // the item.
         owner.trackInfoArtist = result.artist;
         owner.trackInfoAlbum = result.album;
         owner.trackInfoYear = result.year;
      } // if ( result )

      //
      // if result is null, there was a failure. Blank out some text
      //

      else
      {
         // A null result means failure. The fields are blanked rather than left as they were.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      } // if ( result is null )

      //
      // Apply shoutcast and description
      //

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.resetTrackInfoScroll();

      //
      // Show the dialog
      //

      owner.showingTrackInfo = true;
      owner.clearPendingTrackInfoItem();
      owner.showDialog( Audio264266.SHOW_TRACK_INFO );

   } // onTrackInfo()


   //
   // CONSTRUCTION AND INITIALISATION
   //

   /**
    * Constructor. Sets the initial value of private members.
    *
    * @param owner The owner of this object.
    * @param item  The item whose information is shown.
    */
   TrackInfoReadyCallback(
         final Audio264266 owner ,
         final AudioItem item )
   {
      this.owner = owner;
      this.item = item;
   } // Constructor()

} // class TrackInfoReadyCallback
