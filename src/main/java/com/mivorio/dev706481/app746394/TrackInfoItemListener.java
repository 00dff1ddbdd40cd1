package com.mivorio.dev706481.app746394;

/**
 * Receives information about an audio item, or the reason it could not
 * be obtained.
 */

final class TrackInfoItemListener implements TrackInfoTask.Callback
{

   //
   // PRIVATE MEMBERS
   //

   private final AudioItem item;
   /**
    * Set once in the constructor. Both callbacks act on this owner.
    */
   private final Audio264266 owner;


   //
   // PUBLIC FUNCTION CALLS
   //

   /**
    * Called when information about the item becomes available.
    * Passes it on to the owner for display.
    *
    * @param trackInfo The track's information
    */
   @Override
   public final void onResult( final AudioItemInfo trackInfo )
   {

      // The item captured at construction is passed along with the info.
      owner.showTrackInfo( item, trackInfo );

   }


   /**
    * Handles problems getting information about a playlist item.
    *
    * @param url        The address whose information could not be had.
    * @param resultCode The result code of the failure.
    */
   @Override
   public final void onError( final String url , final int resultCode )
   {

      switch( resultCode )
      {
         case TrackInfoLoader.NOT_A_STATUS_PAGE: // fall through
         case TrackInfoLoader.NO_ANSWER:
         {
            owner.lastFailedInfoUrl = url;
         }
         break;

         default:
         {
            // do nothing
         }
         break;
      }

   }


   //
   // CONSTRUCTION AND INITIALISATION
   //

   /**
    * Class constructor.
    *
    * @param passedOwner The owner of this object.
    * @param trackItem   The item whose information is requested.
    */
   TrackInfoItemListener( final Audio264266 passedOwner, final AudioItem trackItem )
   {
      owner = passedOwner;
      item = trackItem;
   }

} // TrackInfoItemListener
