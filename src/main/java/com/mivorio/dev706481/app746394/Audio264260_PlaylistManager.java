package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves playlists in a background thread
 * and broadcasts the results.
 */

public class Audio264260_PlaylistManager extends IntentService
{

   //
   // CONSTANTS
   //

   public static final String ACTION_LOAD			= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.LOAD";
   /**
    * The action and broadcast names carry an Audio264260 segment that the extra keys below do not,
    * so senders and receivers must use these constants rather than retyping the strings.
    */
   public static final String ACTION_CANCEL			= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.CANCEL";
   public static final String ACTION_EXPAND			= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE			= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.SAVE";

   /**
    * Extra keys read by onHandleIntent and attached to the outgoing broadcasts.
    */
   public static final String EXTRA_FILENAME						= "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Holds PlaylistStatus.name(), so a receiver can get the enum back with PlaylistStatus.valueOf.
    */
   public static final String EXTRA_STATUS						= "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID					= "com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Every broadcast adds CATEGORY_DEFAULT. An intent passes a filter only if the filter lists all
    * of its categories, so receiver filters must include CATEGORY_DEFAULT.
    */
   public static final String BROADCAST_PLAYLIST_LOADED			= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED		= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED			= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR					= "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.ERROR";


   //
   // PRIVATE MEMBERS
   //

   // The currently-loaded playlist
   private static Playlist currentPlaylist = null;

   // true if the loader has been cancelled through ACTION_CANCEL
   private volatile boolean       cancelled = false;

   // The loader
   private volatile Playlist.FileStore    playlistLoader = null;

   // The expander
   private volatile Playlist.PlaylistExpander playlistExpander = null;

   // current operating status
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


   /**
    * Returns the currently-loaded playlist.
    * @return The playlist, or null if there isn't one.
    */
   static Playlist getCurrentPlaylist()
   {
      // The field is static, so it outlives each service instance and is shared with every caller
      // in the process. Only a successful load or expansion replaces it.
      return ( currentPlaylist );
   }


   /**
    * Loads a playlist, if it hasn't disappeared or become too old.
    *
    * @param filename        The filename of the playlist.
    * @param maxAgeMilliSecs The maximum age of the playlist in milliseconds.
    * @return The playlist or null.
    */
   private Playlist loadPlaylist( final String filename , final long maxAgeMilliSecs )
   {

      //
      // Load the resulting playlist, if it exists
      //

      Playlist result = null;
      // Stored in the field before loading starts, so onStartCommand and onDestroy on the main
      // thread can cancel it mid-read.
      playlistLoader = new Playlist.FileStore();
      if ( playlistLoader != null )
      {

         //
         // Get the current time
         //

         final long currentTime = System.currentTimeMillis();


         //
         // Load the playlist file from disk
         //

         try
         {

            //
            // Load the playlist from disk
            //

            playlistLoader.open( this , filename );

            //
            // If loading was cancelled or failed, don't worry about anything else
            //

            if ( ( playlistLoader.isCancelled() ) || ( playlistLoader.hasFailed() ) )
            {

               // a failed load is an error; a cancelled one is left to the caller
               if ( playlistLoader.hasFailed() )
               {
                  writeStatus( PlaylistStatus.ERROR_LOADING );
               }

            } // if ( cancelled )

            else
            {

               //
               // If max age is given, will it be too old?
               //

               final long timeDiff = currentTime - playlistLoader.timestamp;
               // A max age of zero or less turns the check off. A timestamp later than now also
               // counts as stale. For example, with 86,400,000 (one day) and a file stamped 25
               // hours ago, timeDiff is 90,000,000, which is larger, so the playlist is STALE.
               if ( ( maxAgeMilliSecs > 0 ) && ( ( timeDiff < 0 ) || ( timeDiff > maxAgeMilliSecs ) ) )
               {
                  // The result stays null, so the caller broadcasts NOT_LOADED with STATUS STALE.
                  writeStatus( PlaylistStatus.STALE );
               } // if ( playlist is too old )
               else
               {

                  //
                  // All is fine; return the results
                  //

                  result = playlistLoader.readPlaylist( this );
                  writeStatus( PlaylistStatus.FRESH );

               } // if ( within the time limit )

            } // if ( not cancelled )

         } // try ( read the playlist file )

         //
         // A missing file is reported as NOT_FOUND rather than as a
         // loading error.
         //

         catch ( FileNotFoundException e )
         {
            // FileNotFoundException is a subclass of IOException, so this catch must come first or
            // the next one would take the missing-file case.
            writeStatus( PlaylistStatus.NOT_FOUND );
         } // catch ( FileNotFoundException )

         catch ( IOException e )
         {
            e.printStackTrace();
            writeStatus( PlaylistStatus.ERROR_LOADING );
         } // catch ( IOException )

      } // if (got a loader )

      // Null on cancel, loader failure, staleness or I/O error. On cancel the status is left as
      // the caller set it.
      return ( result );

   } // loadPlaylist()


   /**
    * Reads the status of the playlist load/expand operation from preferences.
    *
    * @param context The context of the application.
    * @return The stored status, or UNKNOWN if there isn't one.
    */
   static PlaylistStatus readStatus( ContextWrapper context )
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      // The file name and key must match writeStatus. The status persists across process restarts,
      // which is what the is...() checks below rely on.
      SharedPreferences preferences = context.getSharedPreferences(
            "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager" ,
            Context.MODE_PRIVATE );
      if ( ( preferences != null ) && ( preferences.contains( "STATUS" ) ) )
      {
         // The stored string must name a current PlaylistStatus constant. valueOf throws
         // IllegalArgumentException for any other value, so renaming a constant affects values
         // that are already stored.
         result = PlaylistStatus.valueOf(preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
      } // if ( status is stored )

      return ( result );
   } // readStatus()


   /**
    * Sets the playlist manager's global current playlist.
    *
    * @param playlist The playlist to make current.
    */
   static void setCurrentPlaylist( final Playlist playlist )
   {
      currentPlaylist = playlist;
   } // setCurrentPlaylist( playlist )


   /**
    * Saves the playlist, if there is one.
    *
    * @param playlist The playlist to save.
    * @param filename The file to save it to.
    */
   private void savePlaylist( final Playlist playlist, final String filename )
   {

      //
      // Is this something to save ?
      //

      if ( ( playlist != null ) && ( filename != null ) && ( !"".equals( filename ) ) )
      {

         //
         // Create the loader to use to save the file
         //

         writeStatus( PlaylistStatus.SAVING);
         // Kept in the same field as the loader, and onDestroy does not cancel it while the status
         // is SAVING.
         playlistLoader = new Playlist.FileStore( playlist );
         if ( playlistLoader != null )
         {

            try
            {

               //
               // Save the playlist to disk and tell listeners it works
               //

               playlistLoader.save( this, filename );
               // After success the method returns here, so the error path below runs only for a
               // null playlist, a null or empty filename, or an IOException.
               writeStatus( PlaylistStatus.SAVED);

               final Intent saved = new Intent();
               saved.setAction( BROADCAST_PLAYLIST_SAVED );
               saved.addCategory( Intent.CATEGORY_DEFAULT );
               saved.putExtra( EXTRA_FILENAME ,
                     filename );
               sendBroadcast( saved );
               return;

            } // try ( save )

            //
            // Let listeners know if it didn't save properly
            //

            catch ( IOException e )
            {
               e.printStackTrace();
            } // catch ( IOException )

         }
         else
         {
            return;
         }
      }
      // broadcastError leaves out the filename extra when it is null.
      writeStatus( PlaylistStatus.ERROR_SAVING);
      broadcastError( filename,  null);

   } // savePlaylist()


   /**
    * Sets the status of the playlist loading/expansion operation in the application's preferences.
    *
    * @param status The status to write
    */
   private void writeStatus( PlaylistStatus status )
   {
      // Set before the preferences write so broadcastError still reports this status if
      // preferences are unavailable.
      this.status = status;

      SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev706481.app746394.Audio264260.PlaylistManager" ,
            Context.MODE_PRIVATE );

      if ( preferences != null )
      {
         SharedPreferences.Editor prefEditor = preferences.edit();
         if ( prefEditor != null )
         {
            prefEditor.putString( "STATUS", status.name() );
            // commit() writes synchronously, so the status is on disk before any broadcast that
            // follows. apply() would write asynchronously.
            prefEditor.commit();
         }
      }
   } // writeStatus()


   /**
    * Broadcasts an error message with the current status.
    *
    * @param filename   The filename associated with the playlist.
    * @param playlistId The id of the playlist.
    */
   private void broadcastError( String filename, String playlistId )
   {
      final Intent error = new Intent();
      error.setAction( BROADCAST_ERROR );
      error.addCategory( Intent.CATEGORY_DEFAULT );
      // This reports whatever writeStatus last set, so callers must write the error status before
      // calling this.
      error.putExtra( EXTRA_STATUS, status.name() );
      if ( filename != null )
      {
         error.putExtra( EXTRA_FILENAME, filename );
      }
      if ( playlistId != null )
      {
         error.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      }
      sendBroadcast( error );

   } // broadcastError()


   /**
    * Returns true if the expander is doing anything. This function looks at
    * the previous status of the operation in the preferences.
    *
    * @param context The context of the application.
    * @return True if a playlist is being expanded. False on failure.
    */
   static boolean isExpanding( ContextWrapper context )
   {
      final PlaylistStatus status = readStatus( context );
      // Reads the persisted status written by the last operation. This is not a live check of the
      // worker thread.
      return ( status == PlaylistStatus.EXPANDING );
   } // isExpanding()


   /**
    * Returns true if the loader is doing anything. This function looks
    * at the previous status of the operation in the preferences.
    *
    * @param context The context of the application.
    * @return True if a playlist is being loaded. False on failure.
    */
   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      final PlaylistStatus status = readStatus( context );
      return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
   }


   /**
    * Returns true if the loader is doing anything. This function looks
    * at the previous status of the operation in the preferences.
    *
    * @param context The context of the application.
    * @return True if a playlist is being saved. False on failure.
    */
   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      final PlaylistStatus status = readStatus( context );
      return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
   } // isSavingOrExpanding()


   @Override
   public void onCreate()
   {
      super.onCreate();
   } // onCreate()


   @Override
   public void onDestroy()
   {
      // A save in progress is allowed to finish. Loads and expansions are cancelled.
      if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) )
      {
         playlistLoader.state = Playlist.FileStore.LoaderState.CANCELLED;
      }
      if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning()) )
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   } // onDestroy()


   //
   // IntentService function calls to handle an intent in a background thread.
   //

   @Override
   protected void onHandleIntent( final Intent intent )
   {

      //
      // ACTION_LOAD
      //

      if ( intent != null )
      {
         // onHandleIntent runs on one worker thread, one intent at a time. A cancel is handled in
         // onStartCommand so it does not wait behind the running task.
         final String action = intent.getAction();
         if ( ACTION_LOAD.equals( action ) )
         {

            //
            // Get the filename and maximum age from the intent or defaults
            //

            writeStatus( PlaylistStatus.LOADING );
            final  String file       = intent.getStringExtra( EXTRA_FILENAME );
            // The value is in milliseconds. Zero or less turns off the age check.
            final  long   maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS ,
                  DateUtils.DAY_IN_MILLIS );

            //
            // Load the playlist, if possible
            //

            if ( ( file != null ) && ( !"".equals( file ) ) )
            {
               final Playlist playlist = loadPlaylist( file , maxAgeMilliSecs );
               // Checked after loading so that a cancel arriving during the read overrides
               // whatever loadPlaylist returned.
               if (cancelled || (( playlistLoader != null ) && ( playlistLoader.isCancelled()))
                       || (( playlistExpander != null ) && ( playlistExpander.isCancelled() )))
               {
                  writeStatus( PlaylistStatus.CANCELLED_LOADING);
                  broadcastError( file, null );
               }
               else
               {
                  //
                  // Inform listeners about it working!
                  //

                  if ( playlist != null )
                  {
                     if ( playlist != null )
                     {

                        final Intent loaded = new Intent();
                        loaded.setAction( BROADCAST_PLAYLIST_LOADED );
                        loaded.addCategory( Intent.CATEGORY_DEFAULT );
                        // Replaced only on success. A failed load leaves the previous playlist
                        // current.
                        currentPlaylist = playlist;
                        loaded.putExtra( EXTRA_FILENAME ,
                              file );

                        sendBroadcast( loaded );

                     } // if ( playlist is not empty or null )
                  } // if ( playlist is not empty or null )

                  //
                  // Alert listeners to it not working
                  //

                  else
                  {

                     final Intent notLoaded = new Intent();
                     notLoaded.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                     notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                     // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                     notLoaded.putExtra( EXTRA_STATUS, status.name() );
                     notLoaded.putExtra( EXTRA_FILENAME, file );
                     sendBroadcast( notLoaded );

                  } // if ( playlist is missing or empty )
               } // if ( not cancelled )
            }
            else
            {
               // Reached when the filename extra is missing or empty.
               writeStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( file, null );
            }
         }

         //
         // ACTION_EXPAND
         //

         else if ( ACTION_EXPAND.equals( action ) )
         {

            Playlist playlist = null;

            //
            // Get pieces for the expansion from the intent
            //

            writeStatus( PlaylistStatus.EXPANDING );
            // Expansion needs a playlist already loaded or expanded. It is copied to a local so a
            // concurrent setCurrentPlaylist cannot swap it mid-expansion.
            final Playlist originalListing =  currentPlaylist;
            if ( originalListing != null )
            {
               final String id           = originalListing.id;
               // All four ids must name string-array resources. The default 0 is not a valid
               // resource id, and getStringArray throws Resources.NotFoundException for it.
               final int    filesId      = intent.getIntExtra( EXTRA_FILES_RES_ID ,
                     0 );
               final int    titlesId     = intent.getIntExtra( EXTRA_TITLES_RES_ID ,
                     0 );
               final int    descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID ,
                     0 );
               final int    trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID ,
                     0 );
               final String filename     = intent.getStringExtra( EXTRA_FILENAME);
               // A null filename passes this test, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean saveAfterExpansion = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
               if ( cancelled )
               {
                  writeStatus( PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError( null, originalListing.id );
               }
               else if ( originalListing != null )
               {

                  //
                  // Get access to the resources
                  // noinspection ConstantConditions
                  //

                  final Resources resources = getResources();
                  // noinspection ConstantConditions
                  if ( resources != null )
                  {

                     //
                     // Create the expander
                     //

                     playlistExpander = new Playlist.PlaylistExpander(
                           originalListing.id ,
                           originalListing.title );
                     if ( playlistExpander != null )
                     {

                        try
                        {
                           //
                           // Get resources to use in the expansion
                           //

                           final String[] files = resources.getStringArray( filesId );
                           final String[] origTitles = resources.getStringArray( titlesId );
                           final String[] origDescriptions = resources.getStringArray( descriptionsId );
                           final String[] origTrackTypes = resources.getStringArray( trackTypesId );

                           //
                           // Copy the original listing's details into the expander
                           //

                           playlistExpander.description = originalListing.description;
                           // Carries the listing's metadata over so the expanded playlist keeps it.
                           playlistExpander.imageUrl = originalListing.imageUrl;
                           playlistExpander.link = originalListing.link;
                           playlistExpander.author = originalListing.author;

                           //
                           // Expand the arrays into the playlist
                           //

                           final Playlist.PlaylistExpander curExpander = playlistExpander;
                           // noinspection ConstantConditions
                           playlist = curExpander.expand( files ,
                                 origTitles ,
                                 origDescriptions ,
                                 origTrackTypes ).build();
                        } // try ( expansion )
                        catch ( Resources.NotFoundException e )
                        {
                           // A missing array leaves no playlist, which ends as ERROR_EXPANDING.
                        } // catch ( Resources.NotFoundException )

                     } // if ( expander created )

                  } // if ( access to the resources )
               } // if( got an original listing )


               // Cancellation is checked before the result, so a cancelled expansion reports
               // CANCELLED_EXPANDING even if expand returned a playlist. A cancel that came before
               // the expansion was already reported above.
               if ( cancelled || ( playlistExpander != null && playlistExpander.isCancelled() ) )
               {
                  if ( status != PlaylistStatus.CANCELLED_EXPANDING )
                  {
                     writeStatus( PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError( null, id );
                  }
               }
               else if ( playlist != null )
               {
                  // Written and broadcast before saving, so listeners get the expanded playlist
                  // even if the save fails.
                  writeStatus( PlaylistStatus.EXPANDED);
                  if (playlist != null )
                  {

                     final Intent loaded = new Intent();
                     loaded.setAction( BROADCAST_PLAYLIST_EXPANDED );
                     loaded.addCategory( Intent.CATEGORY_DEFAULT );
                     currentPlaylist = playlist;
                     loaded.putExtra( EXTRA_PLAYLIST_ID ,
                           playlist.id );
                     sendBroadcast( loaded );

                  }
                  if (saveAfterExpansion)
                  {
                     // Runs on the same worker thread. The status moves to SAVING and then to
                     // SAVED or ERROR_SAVING, replacing EXPANDED.
                     savePlaylist(playlist, filename );
                  }
               } // if ( playlist is not empty or null )
               else
               {
                  writeStatus( PlaylistStatus.ERROR_EXPANDING);
                  broadcastError( null, id );
               }
            }
            else
            {
               // No current playlist exists to expand.
               writeStatus( PlaylistStatus.ERROR_EXPANDING);
               broadcastError( null, null );
            }


         }

         //
         // ACTION_SAVE
         //

         else if ( ACTION_SAVE.equals( action ) )
         {
            //
            // Get the filename and playlist from the intent or defaults
            //

            writeStatus( PlaylistStatus.SAVING );
            final  String file    = intent.getStringExtra( EXTRA_FILENAME );

            //
            // Save the playlist, if possible
            //

            final Playlist playlist = ( ( ( file != null ) && ( !"".equals( file ) ) ) ?
                  currentPlaylist : null );
            // An empty or missing filename passes a null playlist, so savePlaylist reports
            // ERROR_SAVING.
            savePlaylist( playlist, file);
         }

         //
         // ACTION_CANCEL
         //

         else if ( ACTION_CANCEL.equals( action ) )
         {

            // cancelling is handled in onStartCommand()

         } // if ( ACTION_CANCEL )

      } // if ( ! null intent )

   } // onHandleIntent()


   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while the
    * worker is still busy. The cancel intent itself is still queued and is ignored by
    * onHandleIntent.
    */
   @Override
   public int onStartCommand( final Intent intent , final int flags , final int startId )
   {

      //
      // ACTION_CANCEL
      //

      if ( ( intent != null ) && ( ACTION_CANCEL.equals( intent.getAction() ) ) )
      {

         //
         // Cancel any loader or expander
         //

         cancelled = true;
         if ( playlistLoader != null )
         {
            playlistLoader.state = Playlist.FileStore.LoaderState.CANCELLED;
         } // if ( cancelling loader )
         if ( playlistExpander != null )
         {
            playlistExpander.cancel();
         } // if ( cancelling expander )
         // stopSelf() without a start id stops the service even with intents still queued.
         // IntentService then drops them, while the current task may still finish on the worker.
         stopSelf();

      } // if ( ACTION_CANCEL )

      //
      // Do normal routine
      //

      return ( super.onStartCommand( intent , flags , startId ) );

   } // onStartCommand()


   //
   // CONSTRUCTION AND INITIALISATION
   //

   /**
    * Class constructor.
    */
   public Audio264260_PlaylistManager()
   {
      // The name given to the worker thread.
      super( "Audio264260_PlaylistManager" );
   } // Audio264260_PlaylistManager()

} // class Audio264260_PlaylistManager
