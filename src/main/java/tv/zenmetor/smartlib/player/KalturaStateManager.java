/*
 * Singleton that polls a Kaltura Player's position on the main looper for the legacy adapter path.
 * start stores the player and listener, reports the position once and then runs tick, which
 * updates under the instance lock and reschedules itself every 200 ms. updatePosition passes each
 * new value to the listener's onUpdatePlayerPosition, and destroy removes the pending task and
 * clears the references.
 */
package tv.zenmetor.smartlib.player;

import android.os.Handler;
import android.os.Looper;

import com.kaltura.playkit.Player;
import com.kaltura.playkit.utils.Consts;

import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public final class KalturaStateManager {

    //
    // Static members
    //

    public static KalturaStateManager instance;

    //
    // Listener interface
    //

    public interface IListener {
        void onUpdatePlayerPosition(long position);
    }

    //
    // Members
    //

    public Player player;
    public Handler handler;
    public long position;
    public Runnable positionTask;
    public IListener listener;

    //
    // Singleton
    //

    public static synchronized KalturaStateManager getInstance() {
        // Lazily created under the class lock, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new KalturaStateManager();
        }
        return instance;
    }

    //
    // Private
    //

    private void tick()
    {
        // The lock covers only the update, and rescheduling happens even after an update
        // exception. Polling stops only through removeCallbacks in destroy or in a new start.
        synchronized (this)
        {
            if (player != null)
            {
                try
                {
                    updatePosition();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        handler.postDelayed(positionTask, 200L);
    }

    //
    // Interface
    //

    public final void start(Player player, IListener listener) {
        // A start without a prior destroy stops the previous polling chain before replacing it.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.positionTask);
        }
        this.player = player;
        // Ticks always run on the main thread, whatever thread called start.
        this.handler = new Handler(Looper.getMainLooper());
        this.position = computePosition();
        this.listener = listener;
        this.positionTask = () -> this.tick();

        if (this.listener != null) {
            this.listener.onUpdatePlayerPosition(this.position);
        }

        this.positionTask.run();
    }

    public final long computePosition() {
        long currentPosition = this.player.getCurrentPosition();
        // With a program time, the position is window start plus position: 50,000 − 2,000 + 2,000
        // = 50,000. Otherwise the plain position is used; player must be non-null here.
        if (this.player.getCurrentProgramTime() != Consts.TIME_UNSET) {
            currentPosition = this.player.getCurrentProgramTime() - this.player.getPositionInWindowMs() + this.player.getCurrentPosition();
        }

        return currentPosition;
    }

    public final void updatePosition() {
        if (this.player != null && this.listener != null) {
            long pos = this.computePosition();

            if (this.listener != null) {
                this.position = pos;
                this.listener.onUpdatePlayerPosition(pos);
            }
        }

    }

    public final void destroy() {
        // Does nothing when no player is set, so a repeated destroy is a no-op; the handler itself
        // is kept.
        if (this.player != null) {
            LoggerManager.getInstance().printDebugLogs("BpkStateManager", "Destroying player state manager");
            this.handler.removeCallbacks(this.positionTask);
            this.positionTask = null;
            this.player = null;
            this.listener = null;
        }

    }
}
