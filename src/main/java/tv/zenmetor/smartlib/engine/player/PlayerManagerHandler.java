/*
 * Collects the player adapter classes present at runtime and picks, for a given player, an adapter
 * whose checkPlayer accepts it. JS code reaches loadPlayerAdapters through the object from
 * createJSObject; that call fills both the Java class map and a JS object of adapter names, so it
 * must precede attachPlayer. attachPlayer builds a fresh adapter per candidate class and, on a
 * match, attaches it on the core executor to a new JS adapter object.
 */
package tv.zenmetor.smartlib.engine.player;

import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.HashMap;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;

public class PlayerManagerHandler {

    /**
     * Adapter name to class; registering an existing name replaces its class.
     */
    public HashMap<String, Class> adapterClasses;
    public JSContext jsContext;
    /**
     * JS object whose properties map each registered name to itself; null until loadPlayerAdapters
     * runs, so registerAdapter fails before then.
     */
    public JSObject adapterObject;

    public PlayerManagerHandler(JSContext jsContext) {
        this.jsContext = jsContext;
        adapterClasses = new HashMap<>();
    }

    public final void registerAdapter(Class adapter, String name) throws Exception {
        adapterClasses.put(name, adapter);
        adapterObject.setProperty(name, jsContext.createJSString(name));
    }

    public PlayerAdapterHandler attachPlayer(Object _player, Object _playerListener) {
        // Candidates come in HashMap order, which is not registration order, so if two adapters
        // accept the same player either may be chosen.
        for(Class adapterClass : adapterClasses.values()) {
            try {
                // Throws, and the class is skipped, if it has no public no-argument constructor or
                // is not a PlayerAdapterHandler.
                PlayerAdapterHandler adapter = (PlayerAdapterHandler) adapterClass.getConstructor().newInstance();

                if(adapter.checkPlayer(_player, _playerListener)) {
                    // JS-side attach goes to the executor, while attachPlayerOnSameThread runs
                    // here on the caller's thread, possibly before that task has run.
                    CoreEngine.getInstance().getCoreExecutor().execute(() -> attachOnExecutor(adapter, _player, _playerListener));
                    adapter.attachPlayerOnSameThread(_player, _playerListener);

                    return adapter;
                }
            }
            catch(Exception e) {
                // An exception from one class is printed and the loop tries the next one.
                e.printStackTrace();
            }
        }

        // No adapter matched: logs the player and listener class names to help identify the
        // unsupported type, then returns null.
        if (_player != null)
            LoggerManager.getInstance().printWarnLogs("BpkPlayerManagerHandler", "Player type: " + _player.getClass().getName());
        else
            LoggerManager.getInstance().printWarnLogs("BpkPlayerManagerHandler", "Player type: null");

        if (_playerListener != null)
            LoggerManager.getInstance().printWarnLogs("BpkPlayerManagerHandler", "Listener type: " + _playerListener.getClass().getName());
        else
            LoggerManager.getInstance().printWarnLogs("BpkPlayerManagerHandler", "Listener type: null");

        return null;
    }

    /**
     * Exposes loadPlayerAdapters to JS as the only property of the returned object.
     */
    public JSObject createJSObject() {
        JSObject newPlayerManager = jsContext.createJSObject();

        try {
            newPlayerManager.setProperty("loadPlayerAdapters", jsContext.createJSFunction(this, Method.create(JSValue.class, PlayerManagerHandler.class.getMethod("loadPlayerAdapters"))));
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return newPlayerManager;
    }
    public JSValue loadPlayerAdapters() {
        // A new JS name object is built on every call, while adapterClasses keeps earlier entries.
        adapterObject = jsContext.createJSObject();

        // Each class is loaded in its own try, so an adapter missing from the build skips only its
        // own registration.
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapter"), "exoplayer"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapterSupport"), "exoplayersupport"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ExoPlayerAdapterSupport2_12_0"), "exoplayersupport-2.12.0"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.GenericPlayerAdapter"), "generic"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.LabgencyPlayerAdapter"), "labgency"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.VisualOnPlayerAdapter"), "visualon"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.VOPlayerAdapter"), "voplayer"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.KalturaPlayerAdapter"), "kaltura"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.ConnectPlayerAdapter"), "connectplayer"); } catch(Exception e) {};
        try { registerAdapter(Class.forName("tv.zenmetor.smartlib.player.THEOPlayerAdapter"), "theoplayer"); } catch(Exception e) {};

        return adapterObject;
    }

    /**
     * Builds the JS adapter object from smartlib.PlayerAdapter and passes it to attachPlayer,
     * which stores it and installs the Java callbacks.
     */
    private void attachOnExecutor(PlayerAdapterHandler adapter, Object _player, Object _playerListener) {
        adapter.attachPlayer(QuickJSUtils.create(jsContext, "smartlib.PlayerAdapter"), _player, _playerListener);
    }
}
