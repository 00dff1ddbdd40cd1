package com.mivorio.dev706481.app746394;

import android.widget.Toast;

/**
 * A runnable object that will be executed on Player's UI thread
 * if the attempt to gather track information fails.
 */

final class TrackInfoFailedRunnable implements Runnable
{

   //
   // PRIVATE MEMBERS
   //

   private final Audio264266 owner;


   //
   // PUBLIC INTERFACE
   //

   /**
    * Removes the busy dialog and toasts an error message.
    */
   @Override
   public final void run()
   {

      //
      // Remove the busy dialog, if it is there.
      //

      owner.removeDialog( Audio264266.PROGRESS_TRACK_INFO );
      // The owner serves as the Context for the Toast. This must run on the UI thread, as the
      // owner's dialogs and the Toast both need it.
      Toast.makeText( owner , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show();

   } // run()


   //
   // CONSTRUCTION AND INITIALISATION
   //

   /**
    * Constructor. Sets their values.
    *
    * @param owner The owner of this object.
    */
   TrackInfoFailedRunnable( final Audio264266 owner )
   {
      // The owner is the only state this runnable uses.
      this.owner = owner;
   } // Constructor()

} // class TrackInfoFailedRunnable
