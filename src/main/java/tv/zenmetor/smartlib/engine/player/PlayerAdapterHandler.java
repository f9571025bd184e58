/*
 * Bridges a native video player and a JavaScript player-adapter object in the engine's QuickJS
 * context. attachPlayer stores the JS object and installs this instance's getters and lifecycle
 * methods on it as JS functions; subclasses supply the player-specific values behind them. Player
 * events enter through the public notify and set methods, each of which posts a task to the core
 * executor, where a private helper invokes the matching JS function or writes a session field. The
 * state getters read session fields of the same JS object through executor tasks. Every task
 * dereferences mJSPlayerAdapter, so attachPlayer must run before any of them and after
 * detachPlayer.
 */
package tv.zenmetor.smartlib.engine.player;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSUndefined;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

/**
 * One subclass serves one player library; PlayerManagerHandler builds it through a public
 * no-argument constructor and keeps it only if checkPlayer accepts the player.
 */
public abstract class PlayerAdapterHandler {

    /**
     * JS adapter object shared by every executor task below; null until attachPlayer and again
     * after detachPlayer.
     */
    public JSObject mJSPlayerAdapter;
    public CoreExecutor coreExecutor;
    public JSContext jsContext;

    /**
     * The executor and JS context are captured once from the CoreEngine singleton, so the engine
     * must already hold both when any subclass is instantiated.
     */
    public PlayerAdapterHandler() {
        super();

        this.coreExecutor = CoreEngine.getInstance().getCoreExecutor();
        this.jsContext = CoreEngine.getInstance().getJSContext();
    }

    /**
     * PlayerManagerHandler calls this on a fresh instance and attaches the first adapter for which
     * it returns true.
     */
    public abstract boolean checkPlayer(Object _player, Object _playerListener);
    /**
     * Runs as an executor task posted by PlayerManagerHandler. It keeps the JS object, then
     * exposes nine methods to JS under their Java names, each bound to this instance so the
     * subclass implementations answer the calls.
     */
    public boolean attachPlayer(JSObject jsPlayerAdapter, Object _player, Object _playerListener) {
        this.mJSPlayerAdapter = jsPlayerAdapter;

        try {
            // Each lookup names a public no-argument method declared in this class; all nine share
            // one try, so if a renamed method makes a lookup fail, that property and every later
            // one are left unset.
            jsPlayerAdapter.setProperty("getName", jsContext.createJSFunction(this, Method.create(String.class, PlayerAdapterHandler.class.getMethod("getName"))));
            jsPlayerAdapter.setProperty("getVersion", jsContext.createJSFunction(this, Method.create(String.class, PlayerAdapterHandler.class.getMethod("getVersion"))));
            jsPlayerAdapter.setProperty("getBitrate", jsContext.createJSFunction(this, Method.create(int.class, PlayerAdapterHandler.class.getMethod("getBitrate"))));
            jsPlayerAdapter.setProperty("getPosition", jsContext.createJSFunction(this, Method.create(double.class, PlayerAdapterHandler.class.getMethod("getPosition"))));
            jsPlayerAdapter.setProperty("getDuration", jsContext.createJSFunction(this, Method.create(double.class, PlayerAdapterHandler.class.getMethod("getDuration"))));
            jsPlayerAdapter.setProperty("getCapabilities", jsContext.createJSFunction(this, Method.create(JSValue.class, PlayerAdapterHandler.class.getMethod("getCapabilities"))));
            jsPlayerAdapter.setProperty("detachPlayer", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("detachPlayer"))));
            jsPlayerAdapter.setProperty("initSessionPlayerObjects", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("initSessionPlayerObjects"))));
            jsPlayerAdapter.setProperty("releaseSessionPlayerObjects", jsContext.createJSFunction(this, Method.create(Void.class, PlayerAdapterHandler.class.getMethod("releaseSessionPlayerObjects"))));
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Called on the caller's thread right after the executor attach task is posted; empty by
     * default for subclasses that need player setup on that thread.
     */
    public void attachPlayerOnSameThread(Object _player, Object _playerListener) {};
    public void attachPlayerFromSmartLibSingleton() {};
    /**
     * Exposed to JS as detachPlayer; once the field is cleared, the notify, set and state methods
     * need a new attachPlayer before they can reach the JS side.
     */
    public void detachPlayer() {
        this.mJSPlayerAdapter = null;
    }
    public void detachPlayerOnSameThread() {};
    public void detachPlayerFromSmartLibSingleton() {};

    public abstract String getName();
    public abstract String getVersion();
    public abstract int getBitrate();
    public abstract double getPosition();
    public abstract double getDuration();
    public abstract JSValue getCapabilities();
    public abstract void initSessionPlayerObjects();
    public abstract void releaseSessionPlayerObjects();

    /**
     * Reads session.deviceInitDate of the JS adapter inside an executor task. The AtomicLong
     * carries the value out of the lambda; the method returns whatever the task has stored by the
     * time execute returns, 0 if nothing.
     */
    public long getDeviceInitDate() {
        AtomicLong result = new AtomicLong(0);

        coreExecutor.execute(() -> {
            result.set(mJSPlayerAdapter.getProperty("session").cast(JSObject.class).getProperty("deviceInitDate").cast(JSNumber.class).getLong());
        });

        return result.get();
    };
    public JSObject getJSPlayerAdapter() {
        return this.mJSPlayerAdapter;
    }
    /**
     * Same pattern as getDeviceInitDate, reading session.manifestInitDate instead.
     */
    public long getManifestInitDate() {
        AtomicLong result = new AtomicLong(0);

        coreExecutor.execute(() -> {
            result.set(mJSPlayerAdapter.getProperty("session").cast(JSObject.class).getProperty("manifestInitDate").cast(JSNumber.class).getLong());
        });

        return result.get();
    }
    /**
     * Fixed default of 1.0, not read from the JS side; subclasses can override it.
     */
    public double getVolume() { return 1.0; }
    /**
     * Reads session.metricsManager.buffering through an executor task; false unless the task has
     * stored a value when execute returns.
     */
    public boolean isBuffering() {
        AtomicBoolean result = new AtomicBoolean(false);

        coreExecutor.execute(() -> {
            result.set(mJSPlayerAdapter.getProperty("session").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("buffering").cast(JSBoolean.class).getBoolean());
        });

        return result.get();
    }
    /**
     * Same path as isBuffering, reading the playing flag.
     */
    public boolean isPlaying() {
        AtomicBoolean result = new AtomicBoolean(false);

        coreExecutor.execute(() -> {
            result.set(mJSPlayerAdapter.getProperty("session").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("playing").cast(JSBoolean.class).getBoolean());
        });

        return result.get();
    }
    /**
     * Same path as isBuffering, reading the started flag.
     */
    public boolean isStarted() {
        AtomicBoolean result = new AtomicBoolean(false);

        coreExecutor.execute(() -> {
            result.set(mJSPlayerAdapter.getProperty("session").cast(JSObject.class).getProperty("metricsManager").cast(JSObject.class).getProperty("started").cast(JSBoolean.class).getBoolean());
        });

        return result.get();
    }
    public void notifyClose() {
        // Call the close action on executor thread
        coreExecutor.execute(() -> {
            callClose();
        });
    }
    public void notifyFirstImage() {
        // Call the first image action on executor thread
        coreExecutor.execute(() -> {
            callFirstImage();
        });
    }
    public void notifyLayerSwitch(int _newLayer) {
        // Call the layer switch action on executor thread
        coreExecutor.execute(() -> {
            callLayerSwitch(_newLayer);
        });
    }
    public void notifyLoading() {
        // Call the loading action on executor thread
        coreExecutor.execute(() -> {
            callLoading();
        });
    }
    public void notifyPause() {
        // Call the pause action on executor thread
        coreExecutor.execute(() -> {
            callPause();
        });
    }
    public void notifyPlayerError(int errorCode, String errorMessage) {
        // Call the player error action on executor thread
        coreExecutor.execute(() -> {
            callPlayerError(errorCode, errorMessage);
        });
    }
    public void notifyResume() {
        // Call the resume action on executor thread
        coreExecutor.execute(() -> {
            callResume();
        });
    }
    public void notifySeek(long from, long to) {
        // Call the seek action on executor thread
        coreExecutor.execute(() -> {callSeek(from, to);});
    }
    public void notifyStallEnd(boolean isVideoMetric) {
        // Call the stall end action on executor thread
        coreExecutor.execute(() -> {callStallEnd(isVideoMetric);});
    }
    public void notifyStallStart() {
        // Call the stall start action on executor thread
        coreExecutor.execute(() -> {callStallStart();});
    }
    public void notifyVolumeChanged(double volume) {
        // Call the volume changed action on executor thread
        coreExecutor.execute(() -> {callVolumeChanged(volume);});
    }
    /**
     * Unlike the other events, this one goes to the session's ad session rather than to the
     * adapter object.
     */
    public void onDashEvent(String _dashEvent) {
        // Call the dash event action on executor thread
        coreExecutor.execute(() -> {callDashEvent(_dashEvent);});
    }
    public void setCustomParameter(String _key, String _value) {
        // Set custom parameter on executor thread
        coreExecutor.execute(() -> {callSetCustomParameter(_key, _value);});
    }
    /**
     * Does not call a JS function; the task writes the code into session.sessionReport.
     */
    public void setPlayerErrorCode(String _playerErrorCode) {
        // Set player error code on executor thread
        coreExecutor.execute(() -> {setSessionPlayerErrorCode(_playerErrorCode);});
    }
    public void setStatusCode(int _statusCode) {
        // Set status code on executor thread
        coreExecutor.execute(() -> {setSessionStatusCode(_statusCode);});
    }

    /**
     * After the JS handler returns, pending JS jobs are run within the same task so work the close
     * handler queued (such as promise reactions) completes before the executor moves on.
     */
    private void callClose() {
        mJSPlayerAdapter.getProperty("notifyClose").cast(JSFunction.class).invoke(mJSPlayerAdapter);

        QuickJSUtils.executePendingJobs(jsContext);
    };
    /**
     * No pending jobs are run after this call, unlike close and loading.
     */
    private void callFirstImage() {
        mJSPlayerAdapter.getProperty("notifyFirstImage").cast(JSFunction.class).invoke(mJSPlayerAdapter);
    };
    private void callLayerSwitch(int _newLayer) {
        mJSPlayerAdapter.getProperty("notifyLayerSwitch").cast(JSFunction.class).invoke(mJSPlayerAdapter, jsContext.createJSNumber(_newLayer));
    };
    /**
     * Runs pending JS jobs after the handler, as callClose does.
     */
    private void callLoading() {
        mJSPlayerAdapter.getProperty("notifyLoading").cast(JSFunction.class).invoke(mJSPlayerAdapter);

        QuickJSUtils.executePendingJobs(jsContext);
    };
    private void callPause() {
        mJSPlayerAdapter.getProperty("notifyPause").cast(JSFunction.class).invoke(mJSPlayerAdapter);
    };
    private void callPlayerError(int errorCode, String errorMessage) {
        mJSPlayerAdapter.getProperty("notifyPlayerError").cast(JSFunction.class).invoke(mJSPlayerAdapter, jsContext.createJSNumber(errorCode), jsContext.createJSString(errorMessage));
    };
    private void callResume() {
        mJSPlayerAdapter.getProperty("notifyResume").cast(JSFunction.class).invoke(mJSPlayerAdapter);
    };
    /**
     * Both positions are passed to notifySeek as JS numbers in from, to order.
     */
    private void callSeek(long from, long to) {
        mJSPlayerAdapter.getProperty("notifySeek").cast(JSFunction.class).invoke(mJSPlayerAdapter, jsContext.createJSNumber(from), jsContext.createJSNumber(to));
    }
    private void callStallEnd(boolean isVideoMetric) {
        mJSPlayerAdapter.getProperty("notifyStallEnd").cast(JSFunction.class).invoke(mJSPlayerAdapter, jsContext.createJSBoolean(isVideoMetric));
    }
    private void callStallStart() {
        mJSPlayerAdapter.getProperty("notifyStallStart").cast(JSFunction.class).invoke(mJSPlayerAdapter);
    }
    private void callVolumeChanged(double volume) {
        mJSPlayerAdapter.getProperty("notifyVolumeChanged").cast(JSFunction.class).invoke(mJSPlayerAdapter, jsContext.createJSNumber(volume));
    }
    /**
     * Dash events reach JS only while the session has an ad session; when adSession is undefined
     * the event is dropped silently.
     */
    private void callDashEvent(String _dashEvent) {
        JSValue adSession = mJSPlayerAdapter.getProperty("session").cast(JSObject.class).getProperty("adSession");
        if(!(adSession instanceof JSUndefined)) {
            // The ad session object itself is passed as this for onDashEvent.
            adSession.cast(JSObject.class).getProperty("onDashEvent").cast(JSFunction.class).invoke(adSession, jsContext.createJSString(_dashEvent));
        }
    }
    private void callSetCustomParameter(String _key, String _value) {
        mJSPlayerAdapter.getProperty("setCustomParameter").cast(JSFunction.class).invoke(mJSPlayerAdapter, jsContext.createJSString(_key), jsContext.createJSString(_value));
    }
    /**
     * Writes session.sessionReport.playerErrorCode; if session is not a JS object (for example
     * undefined) the code is only logged as a warning and nothing is stored.
     */
    private void setSessionPlayerErrorCode(String _playerErrorCode) {
        JSValue session = mJSPlayerAdapter.getProperty("session");
        if(session instanceof JSObject) {
            session.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class).setProperty("playerErrorCode", jsContext.createJSString(_playerErrorCode));
        }
        else {
            LoggerManager.getInstance().printWarnLogs("BpkPlayerAdapterHandler", "Session is undefined, player error code not set");
        }
    }
    /**
     * Same guard as setSessionPlayerErrorCode, storing the status as a JS number in
     * sessionReport.statusCode.
     */
    private void setSessionStatusCode(int _statusCode) {
        JSValue session = mJSPlayerAdapter.getProperty("session");
        if(session instanceof JSObject) {
            session.cast(JSObject.class).getProperty("sessionReport").cast(JSObject.class).setProperty("statusCode", jsContext.createJSNumber(_statusCode));
        }
        else {
            LoggerManager.getInstance().printWarnLogs("BpkPlayerAdapterHandler", "Session is undefined, status code not set");
        }
    }
}
