/*
 * Adapts a Kaltura PlayKit player to the engine's player-adapter base class and turns player
 * events into the base class notifications (first image, pause, resume, stall, seek, layer switch
 * and error status). attachPlayer validates the reference with checkPlayer and resolves the
 * Player, either directly or by reflecting the pkPlayer field of KalturaPlayer. It then registers
 * the event listeners on the message bus or on the player, and the handlers keep started, paused,
 * buffering, bitrate, position and duration state. Position comes from playhead events, using an
 * ExoPlayer reached by reflection after the first playing event. On older PlayKit builds it comes
 * instead from the KalturaStateManager singleton, which polls and calls back
 * onUpdatePlayerPosition. initSessionPlayerObjects resets state per session, and detachPlayer
 * stops polling and removes the listeners.
 */
package tv.zenmetor.smartlib.player;

import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.kaltura.android.exoplayer2.C;
import com.kaltura.android.exoplayer2.SimpleExoPlayer;
import com.kaltura.android.exoplayer2.Timeline;
import com.kaltura.playkit.MessageBus;
import com.kaltura.playkit.PKError;
import com.kaltura.playkit.PKEvent;
import com.kaltura.playkit.PlayKitManager;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.player.ExoPlayerWrapper;
import com.kaltura.playkit.player.PKPlayerErrorType;
import com.kaltura.playkit.player.PlayerController;
import com.kaltura.playkit.player.PlayerEngine;
import com.kaltura.playkit.utils.Consts;

import java.lang.reflect.Field;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;

public class KalturaPlayerAdapter extends PlayerAdapterHandler implements KalturaStateManager.IListener {

    //
    // Constants
    //

    private static final String TAG = "BpkKalturaPlayerAdapter";

    //
    // Members
    //

    private SimpleExoPlayer mExoPlayer;
    private Player mPlayer;
    private MessageBus mMessageBus;
    /**
     * Gates onErrorEvent: errors are mapped only between initSessionPlayerObjects and
     * releaseSessionPlayerObjects.
     */
    private boolean mSessionRunning = false;
    /**
     * Set by the first playing event of a session; until then play events and bitrate changes send
     * no notifications.
     */
    private boolean mStarted;
    private boolean mPaused;
    private boolean mBuffering;
    /**
     * Video plus audio bitrate divided by 1000; -1 after a session reset, so the first positive
     * value always counts as a change.
     */
    private int mBitrate;
    private boolean mLegacySupport = false; // Set when not supporting new approach (if true, KalturaStateManager is used, otherwise, position values are provided by events)
    /**
     * Milliseconds. For live windows with a known start it holds an absolute program time rather
     * than an offset from zero.
     */
    private long mPosition;
    private long mDuration;

    //
    // Interface
    //

    @Override
    public boolean attachPlayer(JSObject jsObject, Object playerRef, Object playerListener) {

        // References that checkPlayer rejects fail here, before the base class records anything.
        if (checkPlayer(playerRef, playerListener) == false)
            return false;

        super.attachPlayer(jsObject, playerRef, playerListener);

        try {
            // A Player is used as is; the listener is kept only when it is a MessageBus, and that
            // decides below where the listeners are registered.
            if ((playerRef instanceof Player)) {
                mPlayer = (Player) playerRef;
                if (playerListener instanceof MessageBus)
                    mMessageBus = (MessageBus) playerListener;
            } else {
                // Otherwise the private pkPlayer field is read by reflection when the reference is
                // a KalturaPlayer; for any other object mPlayer is left as it was.
                Class<?> kalturaPlayerClass = Class.forName("com.kaltura.tvplayer.KalturaPlayer");
                if (kalturaPlayerClass.isInstance(playerRef)) {
                    Field pkPlayerField = kalturaPlayerClass.getDeclaredField("pkPlayer");
                    pkPlayerField.setAccessible(true);
                    mPlayer = (Player) pkPlayerField.get(playerRef);
                }
            }
        } catch (Exception e) {
            // A reflection failure is printed and leaves mPlayer unset, so the attach fails here.
            e.printStackTrace();
            return false;
        }

        // Feature probe: if Seeking has a public currentPosition field, the newer API is in use
        // and positions come from playheadUpdated events. Otherwise mLegacySupport is set and
        // KalturaStateManager polling supplies them.
        try {
            PlayerEvent.Seeking.class.getField("currentPosition");
            mLegacySupport = false;
        } catch (Exception e) {
            mLegacySupport = true;
        }

        // The same listener set goes on either the bus or the player, never both. Each listener is
        // owned by this adapter, which is what removeListeners(this) in detachPlayer relies on.
        if (mMessageBus != null) {

            if (mLegacySupport == false) {
                mMessageBus.addListener(this, PlayerEvent.playheadUpdated, event -> onPlayheadUpdated(event));
            }

            mMessageBus.addListener(this, PlayerEvent.playbackInfoUpdated, event -> onPlaybackInfoUpdated(event));
            mMessageBus.addListener(this, PlayerEvent.pause, event -> onPauseEvent(event));
            mMessageBus.addListener(this, PlayerEvent.playing, event -> onPlayingEvent(event));

            mMessageBus.addListener(this, PlayerEvent.play, event -> onPlayEvent(event));
            mMessageBus.addListener(this, PlayerEvent.stateChanged, event -> onStateChangedEvent(event));
            mMessageBus.addListener(this, PlayerEvent.seeking, event -> onSeekingEvent(event));
            mMessageBus.addListener(this, PlayerEvent.error, event -> onErrorEvent(event));

        } else {

            if (mLegacySupport == false) {
                mPlayer.addListener(this, PlayerEvent.playheadUpdated, event -> onPlayheadUpdated(event));
            }

            mPlayer.addListener(this, PlayerEvent.playbackInfoUpdated, event -> onPlaybackInfoUpdated(event));
            mPlayer.addListener(this, PlayerEvent.pause, event -> onPauseEvent(event));
            mPlayer.addListener(this, PlayerEvent.playing, event -> onPlayingEvent(event));

            mPlayer.addListener(this, PlayerEvent.play, event -> onPlayEvent(event));
            mPlayer.addListener(this, PlayerEvent.stateChanged, event -> onStateChangedEvent(event));
            mPlayer.addListener(this, PlayerEvent.seeking, event -> onSeekingEvent(event));
            mPlayer.addListener(this, PlayerEvent.error, event -> onErrorEvent(event));
        }

        return true;
    }

    @Override
    public boolean checkPlayer(Object playerRef, Object playerListener) {
        // Three shapes are accepted: a Player that is not a PlayerController, a PlayerController
        // paired with a MessageBus, or a KalturaPlayer instance.
        boolean validPlayer = false;

        boolean kalturaPlayer = false;
        // When the tvplayer class cannot be loaded the lookup fails quietly and kalturaPlayer
        // stays false.
        try {
            Class<?> kalturaPlayerClass = Class.forName("com.kaltura.tvplayer.KalturaPlayer");
            kalturaPlayer = kalturaPlayerClass.isInstance(playerRef);
        } catch (Exception ignore) {
        }

        if ((playerRef instanceof Player) == true && (playerRef instanceof PlayerController) == false) {
            validPlayer = true;
        } else if ((playerRef instanceof PlayerController) == true && (playerListener instanceof MessageBus) == true) {
            validPlayer = true;
        } else if (kalturaPlayer == true) {
            validPlayer = true;
        }

        return validPlayer;
    }

    @Override
    public void detachPlayer() {
        // Polling is stopped first, so no tick calls back into this adapter after the references
        // below are cleared.
        KalturaStateManager.getInstance().destroy();

        // Each removal is guarded on its own, so a failure on the bus still lets the player
        // listeners be removed.
        try {
            if (mMessageBus != null)
                mMessageBus.removeListeners(this);
        } catch (Exception e) {
            LoggerManager.getInstance().printDebugLogs(TAG, "Message bus removeListeners triggered a warning: " + e.getMessage());
        }

        try {
            if (mPlayer != null)
                mPlayer.removeListeners(this);
        } catch (Exception e) {
            LoggerManager.getInstance().printDebugLogs(TAG, "Player removeListeners triggered a warning: " + e.getMessage());
        }

        mMessageBus = null;
        mExoPlayer = null;
        mPlayer = null;

        super.detachPlayer();
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public JSValue getCapabilities() {
        // Builds the JS object {adTracking: true} in the engine's shared JS context.
        JSContext context = CoreEngine.getInstance().getJSContext();
        JSObject capabilities = context.createJSObject();
        capabilities.setProperty("adTracking", context.createJSBoolean(true));
        return capabilities;
    }

    @Override
    public double getDuration() {
        // Stays 0 for live content, and before the first playing event, because mDuration is set
        // only there and only when not live.
        return mDuration;
    }

    @Override
    public String getName() {
        return "Kaltura";
    }

    @Override
    public double getPosition() {
        return mPosition;
    }

    @Override
    public String getVersion() {
        String version = "";

        // Reads PlayKitManager.VERSION_STRING by reflection; if it cannot be read, the fixed
        // fallback string below is returned.
        try {
            Class<?> clazz = PlayKitManager.class;
            Field field = clazz.getField("VERSION_STRING");
            version = (String) field.get(clazz);
        } catch (Exception e) {
            e.printStackTrace();
            version = "4.17.0";
        }

        return version;
    }

    @Override
    public void initSessionPlayerObjects() {
        // Must run before each session; mStarted false makes the next playing event count as the
        // first image.
        mStarted = false;
        mSessionRunning = true;
        mPaused = false;
        mBuffering = false;
        mBitrate = -1;
        mPosition = 0;
        mDuration = 0;
    }

    @Override
    public synchronized void onUpdatePlayerPosition(long position) {
        if (mPlayer != null) {
            if (mPlayer.getCurrentProgramTime() != Consts.TIME_UNSET) {
                long currentWindowStart = mPlayer.getCurrentProgramTime() - mPlayer.getPositionInWindowMs();
                mPosition = currentWindowStart + mPlayer.getCurrentPosition();
            } else {
                mPosition = mPlayer.getCurrentPosition();
            }
        }
    }

    @Override
    public void releaseSessionPlayerObjects() {
        // Stops polling and disables error mapping; the event listeners stay registered until
        // detachPlayer.
        KalturaStateManager.getInstance().destroy();
        mSessionRunning = false;
    }

    //
    // Internals
    //

    public void retrieveExoPlayerInstance() {

        try {
            // Returns early when the Kaltura ExoPlayer classes are not on the classpath.
            Class.forName("com.kaltura.android.exoplayer2.SimpleExoPlayer");
        } catch (Exception e) {
            LoggerManager.getInstance().printDebugLogs(TAG, "Exoplayer: null");
            return;
        }

        try {
            PlayerController playerController;
            if ((mPlayer instanceof PlayerController) == false) {
                LoggerManager.getInstance().printDebugLogs(TAG, "Kaltura player: " + mPlayer);
                Field playerControllerField = mPlayer.getClass().getDeclaredField("playerController");
                playerControllerField.setAccessible(true);
                playerController = (PlayerController) playerControllerField.get(mPlayer);
            } else {
                playerController = (PlayerController) mPlayer;
            }
            LoggerManager.getInstance().printDebugLogs(TAG, "Player controller: " + playerController);

            Field playerEngineField = PlayerController.class.getDeclaredField("player");
            playerEngineField.setAccessible(true);
            PlayerEngine playerEngine = (PlayerEngine) playerEngineField.get(playerController);
            LoggerManager.getInstance().printDebugLogs(TAG, "Player engine: " + playerEngine);

            // The wrapper's field is read from the engine object; an engine of another type throws
            // and is caught below.
            Field exoPlayerField = ExoPlayerWrapper.class.getDeclaredField("player");
            exoPlayerField.setAccessible(true);
            mExoPlayer = (SimpleExoPlayer) exoPlayerField.get(playerEngine);
            LoggerManager.getInstance().printDebugLogs(TAG, "Exoplayer: " + mExoPlayer);

            mPosition = getExoPlayerPosition();

        } catch (Exception e) {
            LoggerManager.getInstance().printDebugLogs(TAG, "Warning when initializing values: " + e.getMessage());
            LoggerManager.getInstance().printDebugLogs(TAG, "Ignoring...");
        }
    }

    /**
     * Returns 0 without an ExoPlayer, and the plain ExoPlayer position for non-dynamic windows.
     * For a dynamic window with a known start, it adds windowStartTimeMs to mPlayer's position,
     * e.g. 2,000,000 + 5,000 = 2,005,000. Otherwise it subtracts the period's offset in the window
     * so time starts at 0.
     */
    private synchronized long getExoPlayerPosition() {
        if (mExoPlayer == null)
            return 0;

        long position = mExoPlayer.getCurrentPosition();
        if (mExoPlayer.isCurrentWindowDynamic()) {

            Timeline currentTimeline = mExoPlayer.getCurrentTimeline();
            if (currentTimeline.isEmpty() == false) {

                // Determine position as the window offset + position in window
                Timeline.Window currentWindow = currentTimeline.getWindow(mExoPlayer.getCurrentWindowIndex(), new Timeline.Window());
                if (currentWindow != null && currentWindow.windowStartTimeMs != C.TIME_UNSET) {

                    // Return epoch position as key position
                    return mPlayer.getCurrentPosition() + currentWindow.windowStartTimeMs;

                } else {
                    // The current window doesn't contain a start time. The timeline just
                    // consists of an arbitrary sequence of windows. We therefore subtract the
                    // position in each window to result in a media time starting at 0.
                    position -= currentTimeline.getPeriod(mExoPlayer.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
                }
            }
        }

        return position;
    }

    // Refreshes the legacy state manager position while holding its lock
    private void updateLegacyPosition() {
        // Holds the manager's monitor, the same lock tick uses, so a manual refresh never overlaps
        // a polled one; exceptions are printed, not rethrown.
        KalturaStateManager manager = KalturaStateManager.getInstance();
        synchronized (manager) {
            if (manager.player == null)
                return;
            try {
                manager.updatePosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //
    // Events
    //

    private void onSeekEvent(long fromTime, long shiftTime) {

        notifySeek(fromTime, shiftTime);
    }

    private synchronized void onSeekingEvent(PlayerEvent.Seeking pkEvent) {
        if (mPlayer != null) {
            long position = mPlayer.getCurrentPosition();

            // The seek is reported as (from, to). On the new API with an ExoPlayer, to is the
            // ExoPlayer position and from is that minus the jump: exo 10,000, target 8,000 and
            // current 3,000 give delta 5,000, from 5,000, to 10,000. Without an ExoPlayer the
            // event's own positions are used. In legacy mode, mPlayer's current position serves as
            // from.
            if (mLegacySupport == false) {
                if (mExoPlayer != null) {
                    long exoPosition = getExoPlayerPosition();
                    long delta = pkEvent.targetPosition - pkEvent.currentPosition;
                    onSeekEvent(exoPosition - delta, exoPosition);
                } else {
                    onSeekEvent(pkEvent.currentPosition, pkEvent.targetPosition);
                }
            } else {
                onSeekEvent(position, pkEvent.targetPosition);
            }
        }
    }

    private void onPlaybackInfoUpdated(PlayerEvent.PlaybackInfoUpdated pkEvent) {
        // Bits per second summed and divided by 1000: 2,500,000 video plus 128,000 audio gives
        // 2628.
        int bitrate = (int) ((pkEvent.playbackInfo.getVideoBitrate() + pkEvent.playbackInfo.getAudioBitrate()) / 1000L);
        // Zero and unchanged values are ignored. A change before the first frame is stored but is
        // notified only once mStarted is true.
        if (bitrate > 0 && mBitrate != bitrate) {
            mBitrate = bitrate;
            if (mStarted == true) {
                notifyLayerSwitch(mBitrate);
            }
        }
    }

    /**
     * Registered only on the new API; it prefers the ExoPlayer-derived position once
     * retrieveExoPlayerInstance has found one.
     */
    private synchronized void onPlayheadUpdated(PKEvent event) {
        if (mPlayer != null) {
            if (mExoPlayer != null) {
                mPosition = getExoPlayerPosition();
            } else {
                mPosition = mPlayer.getCurrentPosition();
            }
        }
    }

    private synchronized void onPlayingEvent(PKEvent pkEvent) {
        // The first playing event of a session does the ExoPlayer lookup, starts legacy polling,
        // takes the duration for non-live content and then notifies the first image. Later playing
        // events count only as a resume after a pause.
        if (mStarted == false) {
            mStarted = true;

            retrieveExoPlayerInstance();

            if (mLegacySupport == true) {
                // The manager reports a position at once, then every 200 ms on the main looper,
                // until destroy is called.
                KalturaStateManager.getInstance().start(mPlayer, this);
            }

            if (mPlayer != null && mPlayer.isLive() == false) {
                mDuration = mPlayer.getDuration();
            }
            notifyFirstImage();
        } else if (mPaused == true) {
            mPaused = false;
            notifyResume();
        }

        // Playing clears any earlier error state: status 200 and an empty player error code.
        setStatusCode(200);
        setPlayerErrorCode("");
    }

    private void onStallStartEvent() {
        // mBuffering keeps repeated READY→BUFFERING transitions from notifying more than one stall
        // start.
        if (mBuffering == false) {
            mBuffering = true;
            notifyStallStart();
            if (mLegacySupport == true)
                updateLegacyPosition();
        }
    }

    private void onStallEndEvent() {
        if (mBuffering == true) {
            mBuffering = false;
            if (mLegacySupport == true)
                updateLegacyPosition();
            // The stall end reports whether playback continues, that is, whether it is not paused.
            notifyStallEnd(mPaused == false);
        }
    }

    private void onStateChangedEvent(PlayerEvent.StateChanged pkEvent) {
        // Only READY↔BUFFERING transitions count as stalls; all other state changes are ignored.
        if (pkEvent.oldState == PlayerState.READY && pkEvent.newState == PlayerState.BUFFERING) {
            onStallStartEvent();
        } else if (pkEvent.oldState == PlayerState.BUFFERING && pkEvent.newState == PlayerState.READY) {
            onStallEndEvent();
        }
    }

    private void onPlayEvent(PKEvent pkEvent) {
        // Play events before the first playing event are ignored, so a resume is never notified
        // before the first image.
        if (mStarted == true) {
            if (mPaused == true) {
                mPaused = false;
                notifyResume();
            }

            setStatusCode(200);
            setPlayerErrorCode("");
        }
    }

    private void onPauseEvent(PKEvent pkEvent) {
        if (mPaused == false) {
            mPaused = true;
            notifyPause();
        }
    }

    /**
     * Only fatal errors of type PKPlayerErrorType during a running session are mapped; everything
     * else returns early.
     */
    private void onErrorEvent(PKEvent pkEvent) {
        if (mSessionRunning == false)
            return;

        if ((pkEvent instanceof PlayerEvent.Error) == false)
            return;

        PlayerEvent.Error errorEvent = (PlayerEvent.Error) pkEvent;
        PKError error = errorEvent.error;
        if (error == null || !(error.errorType instanceof PKPlayerErrorType))
            return;

        PKPlayerErrorType playerError = (PKPlayerErrorType) error.errorType;
        if (error.isFatal() == false)
            return;

        LoggerManager.getInstance().printErrorLogs(TAG, "On player error : " + playerError);

        // Types not listed leave the previous status code unchanged, but the player error code
        // below is still set.
        switch (playerError)
        {
            case SOURCE_ERROR:
            case RENDERER_ERROR:
                setStatusCode(3002);
                break;
            case UNEXPECTED:
            case FAILED_TO_INITIALIZE_PLAYER:
            case OUT_OF_MEMORY:
            case REMOTE_COMPONENT_ERROR:
                setStatusCode(3005);
                break;
            case SOURCE_SELECTION_FAILED:
            case TRACK_SELECTION_FAILED:
                setStatusCode(3001);
                break;
            case DRM_ERROR:
                setStatusCode(3004);
                break;
            case LOAD_ERROR:
                setStatusCode(3003);
                break;
            default:
                break;
        }

        setPlayerErrorCode(String.valueOf(playerError.errorCode));
    }
}
