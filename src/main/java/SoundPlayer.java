/*
 * Plays in-memory sound clips through the MIDP media API for the Platform host. loadSound turns
 * bytes into a prefetched Player and returns its index in a growing array as a handle. play stops
 * the player last started, then starts the one for that handle. Every player reports to
 * playerUpdate, which can restart a track looping forever after the device returns.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements SoundDevice, PlayerListener
{
    private boolean looping = false;
    /**
     * Handle of the track set to loop forever, kept so playerUpdate can restart it; -1 when there
     * is none.
     */
    private int pendingTrack = -1;
    private Player[] players = new Player[ 0 ];
    private int currentPlayer = -1; // index to the player list
    private int volume = 100;

    private int mediaType;
    private boolean autoResume;
    private Platform host;

    public SoundPlayer( Platform host )
    {
        this.host = host;
        mediaType = host.getMediaType();
        // Restarting a track after DEVICE_AVAILABLE is enabled only for this one host media type
        // value.
        autoResume = mediaType == 458758;
    }

    public final int loadSound( byte[] sound, int delay )
    {
        // The delay argument is not used, and the clip is always created as MIDI.
        return addPlayer( sound, 0, 1 );
    }

    /**
     * Returns the new player's index, -1 for type 5, or -2 if creating or prefetching fails; a
     * type outside the switch leaves player null, so prefetch throws and -2 results.
     */
    private int addPlayer( byte[] sound, int layer, int mediaType )
    {
        ByteArrayInputStream is = new ByteArrayInputStream( sound );
        is.skip( 0 );
        try
        {
            Player player = null;
            switch ( mediaType )
            {
                case 1:
                    player = Manager.createPlayer( is, "audio/midi" );
                    break;

                case 3:
                    player = Manager.createPlayer( is, "audio/x-tone-seq" );
                    break;

                case 4:
                    player = Manager.createPlayer( is, "audio/x-wav" );
                    break;

                case 5:
                    return -1;

                case 6:
                    player = Manager.createPlayer( is, "audio/amr" );
                    break;
            }
            player.prefetch();
            Control vc;
            if ( ( vc = ( ( Controllable ) player ).getControl( "VolumeControl" ) ) != null )
                ( ( VolumeControl ) vc ).setLevel( volume );

            player.addPlayerListener( this );

            // add the player to list
            Player[] list = new Player[ players.length + 1 ];
            // The array grows by one per clip, so the first load returns handle 0, the second 1,
            // and so on.
            System.arraycopy( players, 0, list, 0, players.length );

            list[ players.length ] = player;
            players = list;
            return players.length - 1;
        }
        catch ( Exception ex ) { }

        return -2;
    }

    public final void play( int handle, int loopCount )
    {
        // Negative handles, the error codes from loadSound, are ignored.
        if (!Platform.soundEnabled || handle < 0)
            return;
        // A loop count of 0 means play forever: it becomes -1 for setLoopCount, and the handle is
        // saved so the track can be resumed.
        if ( loopCount == 0 )
        {
            loopCount = -1;
            looping = true;
            pendingTrack = handle;
        }
        else
        {
            looping = false;
            pendingTrack = -1;
        }
        try
        {
            // check if the currently playing player is still active
            if ( currentPlayer >= 0 && players[ currentPlayer ].getState() == Player.STARTED )
            {
                if ( mediaType == 786433 )
                    players[ currentPlayer ].setMediaTime( 0 );

                // if so, stop it
                players[ currentPlayer ].stop();
            }

            currentPlayer = handle;

            // rewind the new player on these media types
            if ( mediaType == 458758 || mediaType == 786433 )
                players[handle].setMediaTime( 0 );

            players[handle].setLoopCount( loopCount );
            players[handle].start();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

    }

    public final void stopAll()
    {
        for ( int i = 0; i < players.length; ++i )
        {
            if ( i >= 0 )
            {
                try
                {
                    if ( players[ i ].getState() == Player.STARTED )
                        players[ i ].stop();
                }
                catch (Exception ex) { }
            }
            // The reset after the loop also covers a pendingTrack outside the array.
            if (i == pendingTrack)
            {
                looping = false;
                pendingTrack = -1;
            }
        }
        looping = false;
        pendingTrack = -1;
    }

    public final void setFullScreen( Canvas canvas )
    {
        canvas.setFullScreenMode( true );
    }

    public final void playerUpdate( Player player, String event, Object eventData )
    {
        if ( event.equals( PlayerListener.END_OF_MEDIA ) )
            return;

        if ( event.equals( PlayerListener.STOPPED ) )
            return;

        if ( event.equals( PlayerListener.CLOSED ) )
            return;

        if ( event.equals( PlayerListener.STARTED ) )
            return;

        // Clearing looping here lets the DEVICE_AVAILABLE branch restart the track.
        if ( event.equals( PlayerListener.DEVICE_UNAVAILABLE ) )
        {
            looping = false;
            return;
        }

        if ( event.equals( PlayerListener.DEVICE_AVAILABLE ) )
        {
            // Example: track 2 loops forever and the device is lost, so looping becomes false;
            // when the device returns with autoResume set, play(2, 0) restarts it and sets looping
            // again.
            if ( autoResume & ( pendingTrack >= 0 & !looping ) )
                play( pendingTrack, 0 );

            return;
        }
    }

    public final void setVolume( int level )
    {
        // Stored so that players loaded later get the same level in addPlayer.
        volume = level;
        for ( int i = 0; i < players.length; ++i )
        {
            Control vc;
            if ( ( vc = ( ( Controllable ) players[i] ).getControl( "VolumeControl" ) ) != null )
                ( ( VolumeControl ) vc ).setLevel( level );
        }
    }
}
