/*
 * Wraps one MediaPlayer that plays raw audio resources on a chosen stream, and tracks which
 * resource is prepared so that playing the same sound again restarts it instead of reloading it.
 * play(int) scales the player volume to the music stream's current level, then either restarts the
 * loaded sound or loads and starts a new one through loadResourceId. The player is freed by
 * release, or by releaseEventually, which waits for onCompletion if a sound is still playing.
 * Nothing here re-creates the player after release.
 */
package com.ixravia.oneohsix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerFacade implements MediaPlayer.OnCompletionListener
{
    private static final String TAG = "MediaPlayerFacade";
    /**
     * Set by releaseEventually and read by onCompletion to decide whether a sound that has
     * finished should free the player.
     */
    private boolean mReleaseOnCompletion = false;
    private MediaPlayer mMediaPlayer;
    /**
     * Id of the resource now prepared in mMediaPlayer, with 0 meaning none; it is reset to 0
     * before each load, so a failed load leaves no stale id.
     */
    private int mResourceId = 0;
    private AudioManager mAudioManager;
    private Context mContext;
    private int mStreamType;
    /**
     * Both constants name the music stream, so play's volume check and getSoundFXVolume read the
     * same system level.
     */
    public static final int VOLUME_STREAM = AudioManager.STREAM_MUSIC;
    public static final int SFX_STREAM = AudioManager.STREAM_MUSIC;
   
    public MediaPlayerFacade(Context context, int stream)
    {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        mStreamType = stream;
        mContext = context;
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    
    public MediaPlayerFacade(Context context)
    {
        this(context, AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Resets the player, opens the raw resource as a slice of a file descriptor and prepares it
     * synchronously; any exception gives false and leaves mResourceId at 0.
     */
    public boolean loadResourceId(int resourceId)
    {
        boolean result = true;

        mMediaPlayer.reset();
        mResourceId = 0;
        
        try
        {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resourceId);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            // The stream type has to be set before prepare, which is why it is applied on every
            // load rather than once in the constructor.
            mMediaPlayer.setAudioStreamType(mStreamType);
            mMediaPlayer.prepare();
            mResourceId = resourceId;
        }
        catch (Exception e)
        {
            Log.i(TAG, "Failed to load media resource.", e);
            result = false;
        }
           
        return result;
    }

    public void play()
    {
        play(mResourceId);
    }
    
    public void play(int resourceId)
    {
        // Volume is the stream's current level divided by its maximum, e.g. 9 of 15 gives 0.6 on
        // both channels; it is read again on every play, so system volume changes take effect.
        float volume = checkVolume(VOLUME_STREAM);
        mMediaPlayer.setVolume(volume, volume);
        // Same resource: if it is still sounding, seekTo(0) restarts it from the top without
        // stopping; otherwise start plays the prepared player again.
        if(resourceId == mResourceId)
        {
            if(mMediaPlayer.isPlaying())
            {
                mMediaPlayer.seekTo(0);
            }
            else
            {
                mMediaPlayer.start();
            }
        }
        else
        {
            // A different resource replaces the current one; if loading fails, nothing plays.
            if(loadResourceId(resourceId))
            {
                mMediaPlayer.start();
            }
        }
    }
    
    private float checkVolume(int streamId)
    {
        float streamVolumeCurrent = mAudioManager.getStreamVolume(streamId);
        float streamVolumeMax = mAudioManager.getStreamMaxVolume(streamId);
        return streamVolumeCurrent / streamVolumeMax;
    }
    
    public void release()
    {
        Log.d(TAG, "Releasing");
        mMediaPlayer.release();
    }
    
    public void releaseEventually()
    {
        // The flag is set first so that, while a sound plays, onCompletion frees the player when
        // the sound ends; otherwise the player is freed at once.
        mReleaseOnCompletion = true;
        if(!mMediaPlayer.isPlaying())
        {
            release();
        }
        else
        {
            Log.d(TAG, "Delaying release");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(mReleaseOnCompletion)
        {
            release();
        }
        
    }
    
    /**
     * Static form of checkVolume for callers that have only a Context, using SFX_STREAM.
     */
    public static float getSoundFXVolume(Context context)
    {
        AudioManager menuAudio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = menuAudio.getStreamVolume(SFX_STREAM);
        float streamVolumeMax = menuAudio.getStreamMaxVolume(SFX_STREAM);
        return streamVolumeCurrent / streamVolumeMax;
    }
}
