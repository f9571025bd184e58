/*
 * Forwards Java calls to like-named methods on a JavaScript session object through the QuickJS
 * bindings. Each public method wraps its work in a lambda and hands it to the shared CoreExecutor.
 * Private push, fetch and bind helpers then look up the JS function by property name, convert the
 * arguments and invoke it with mObject as the this value. Views and motion events cross into JS as
 * int handles from CoreMemory, not as objects. Listeners cross as JS objects whose properties are
 * Java-backed functions. Getters read an atomic holder right after execute returns, so they only
 * see a value if the executor has run the task by then.
 */
package tv.zenmetor.smartlib.session.streaming;

import android.view.MotionEvent;
import android.view.View;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.ad.AdBreakData;
import tv.zenmetor.smartlib.ad.AdData;
import tv.zenmetor.smartlib.ad.AdFriendlyObstructionPurpose;
import tv.zenmetor.smartlib.ad.AdManager;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.CoreMemory;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;
import tv.zenmetor.smartlib.engine.player.PlayerAdapterHandler;

public class AbstractSession {
    /**
     * Static and non-final, so a subclass's static initializer can overwrite it, and every
     * instance of every session class sees that change.
     */
    public static String TAG = "BpkAbstractSession";
    /**
     * JS session object that every helper looks functions up on by property name and passes as the
     * this value when invoking them.
     */
    public JSObject mObject;
    public CoreExecutor mCoreExecutor;
    /**
     * Context used to create every argument value, plain JS object and Java-backed function that
     * is sent into mObject.
     */
    public JSContext mJSContext;
    /**
     * Adapter of the currently attached player. attachPlayer detaches the old one before replacing
     * it, and getListener returns it.
     */
    public PlayerAdapterHandler mPlayerAdapter;

    /**
     * Single-method shape that bindAdDataListener exposes to JS by reflection. It receives the raw
     * JS value, and setAdDataListener's lambda converts that value before the app listener sees
     * it.
     */
    public interface AdDataListenerWrapper {
        // Looked up by name "a" when bound as a JS function
        void a(JSValue adParseableObject);
    }

    /**
     * The executor and JS context are taken from the CoreEngine singleton once, and every later
     * call uses these captured references.
     */
    public AbstractSession(JSObject object) {
        this.mCoreExecutor = CoreEngine.getInstance().getCoreExecutor();
        this.mJSContext = CoreEngine.getInstance().getJSContext();
        this.mObject = object;
    }

    private void pushPlayerAdapter(PlayerAdapterHandler playerAdapter) {
        // A null adapter is sent as JS undefined, and the second argument, the player type, is
        // always undefined here.
        JSValue playerAdapterJS = playerAdapter != null ? playerAdapter.getJSPlayerAdapter() : mJSContext.createJSUndefined();
        JSFunction function = mObject.getProperty("attachPlayer").cast(JSFunction.class);
        JSValue playerTypeJS = mJSContext.createJSUndefined();
        JSValue[] args = {playerAdapterJS, playerTypeJS};
        function.invoke(mObject, args);
    }

    private void pushUnregisterFriendlyObstruction(final View view) {
        // The view goes through CoreMemory.register and only the returned int handle reaches JS,
        // the same way setAdView and registerAdFriendlyObstructionView pass views.
        int address = CoreMemory.getInstance().register(view);
        JSFunction function = mObject.getProperty("unregisterFriendlyObstruction").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSNumber(address)};
        function.invoke(mObject, args);
    }

    private void pushAdCustomReference(String adCustomReference) {
        JSFunction function = mObject.getProperty("setAdCustomReference").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSString(adCustomReference)};
        function.invoke(mObject, args);
    }

    private void pushAdViewState(String viewState) {
        JSFunction function = mObject.getProperty("setAdViewState").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSString(viewState)};
        function.invoke(mObject, args);
    }

    /**
     * Like the other setters, this only queues the push on the executor and returns nothing, so JS
     * errors never reach the caller here.
     */
    public void activateAdvertising() {
        mCoreExecutor.execute(() -> pushActivateAdvertising());
    }

    public void adTouch(MotionEvent event) {
        mCoreExecutor.execute(() -> pushAdTouch(event));
    }

    public void adUserInteraction(String type) {
        mCoreExecutor.execute(() -> pushAdUserInteraction(type));
    }

    public void attachPlayer(Object player) {
        // Delegates with a null ads listener.
        attachPlayer(player, null);
    }

    public ArrayList<AdBreakData> getAdList() {
        // The holder is filled only inside the executor task and read right after execute returns.
        // If the task has not run, or fetchAdList caught an exception, null is returned. The cast
        // to ArrayList holds because parseAdBreakData always builds an ArrayList.
        AtomicReference<List<AdBreakData>> r = new AtomicReference<>();
        mCoreExecutor.execute(() -> fetchAdList(r));
        return (ArrayList<AdBreakData>) r.get();
    }

    public Object getListener() {
        // Returns the player adapter itself. It is null before any attachPlayer and after
        // stopStreamingSession clears it.
        return mPlayerAdapter;
    }

    public long getPositionForBookmark() {
        // AtomicLong starts at zero, so 0 is returned when the task has not set a value by the
        // time execute returns.
        AtomicLong r = new AtomicLong();
        mCoreExecutor.execute(() -> fetchPositionForBookmark(r));
        return r.get();
    }

    public long getPositionForPlayback(long positionForBookmark) {
        // The bookmark position goes to JS as a number, and the JS result is read back with
        // getLong.
        AtomicLong r = new AtomicLong();
        mCoreExecutor.execute(() -> fetchPositionForPlayback(positionForBookmark, r));
        return r.get();
    }

    /**
     * Converts the JS array of ad breaks field by field. Each break needs a string id, numeric
     * startPosition and duration, and an ads array. Each ad needs string creativeId and adId plus
     * numeric startPosition, skipPosition and duration. For example, one break holding two ads
     * yields a one-element list whose AdBreakData carries two AdData in array order. An empty
     * array yields an empty list. It reads JS values directly and runs inside fetchAdList and the
     * onAdData callback.
     */
    public ArrayList<AdBreakData> parseAdBreakData(JSArray adBreaksArray) {
        ArrayList<AdBreakData> adBreakDataList = new ArrayList<>();
        for (int i = 0; i < adBreaksArray.getLength(); i++) {
            JSObject adBreakObj = adBreaksArray.getProperty(i).cast(JSObject.class);
            JSArray adsArray = adBreakObj.getProperty("ads").cast(JSArray.class);
            ArrayList<AdData> adDataList = new ArrayList<>();
            for (int j = 0; j < adsArray.getLength(); j++) {
                JSObject adObj = adsArray.getProperty(j).cast(JSObject.class);
                // Arguments follow the AdData constructor order: creative id, ad id, then start,
                // skip and duration read as longs.
                AdData adData = new AdData(
                        adObj.getProperty("creativeId").cast(JSString.class).getString(),
                        adObj.getProperty("adId").cast(JSString.class).getString(),
                        adObj.getProperty("startPosition").cast(JSNumber.class).getLong(),
                        adObj.getProperty("skipPosition").cast(JSNumber.class).getLong(),
                        adObj.getProperty("duration").cast(JSNumber.class).getLong()
                );
                adDataList.add(adData);
            }
            // Built after the inner loop so the break carries the fully collected ad list.
            AdBreakData adBreakData = new AdBreakData(adBreakObj.getProperty("id").cast(JSString.class).getString(),
                    adBreakObj.getProperty("startPosition").cast(JSNumber.class).getLong(),
                    adBreakObj.getProperty("duration").cast(JSNumber.class).getLong(),
                    adDataList
            );
            adBreakDataList.add(adBreakData);
        }
        return adBreakDataList;
    }

    public void registerAdFriendlyObstructionView(View view, AdFriendlyObstructionPurpose purpose, String reason) {
        // The purpose enum crosses into JS as its ordinal; see
        // pushRegisterFriendlyObstructionView.
        mCoreExecutor.execute(() -> pushRegisterFriendlyObstructionView(view, purpose, reason));
    }

    public void registerAdVerificationData(String verificationData) {
        mCoreExecutor.execute(() -> pushRegisterAdVerificationData(verificationData));
    }

    public void setAdCustomReference(String adCustomReference) {
        mCoreExecutor.execute(() -> pushAdCustomReference(adCustomReference));
    }

    public void setAdDataListener(AdManager.AdDataListener listener) {
        // The wrapper is created on the calling thread, but its body runs whenever JS calls
        // onAdData. It parses the JS array so the app listener only gets Java AdBreakData objects.
        AdDataListenerWrapper adDataListener = adBreaksArray -> deliverAdData(listener, adBreaksArray);
        mCoreExecutor.execute(() -> bindAdDataListener(adDataListener));
    }

    public void setAdEventsListener(AdManager.AdEventsListener listener) {
        mCoreExecutor.execute(() -> bindAdEventsListener(listener));
    }

    public void setAdParameter(String key, String value) {
        mCoreExecutor.execute(() -> pushAdParameter(key, value));
    }

    public void setAdView(View view) {
        mCoreExecutor.execute(() -> pushAdView(view));
    }

    public void setAdViewState(String viewState) {
        mCoreExecutor.execute(() -> pushAdViewState(viewState));
    }

    public void setCustomParameter(String value, String key) {
        // Parameters are value then key, and JS receives them in that same order.
        mCoreExecutor.execute(() -> pushCustomParameter(value, key));
    }

    public void setEventCallbackEnabled(boolean eventCallbackEnable) {
        mCoreExecutor.execute(() -> pushEventCallbackEnabled(eventCallbackEnable));
    }

    public void setOption(int type, boolean value) {
        // The three setOption overloads share the JS setOption method and differ only in how the
        // value is converted: boolean, number or string. The type is always sent as a number.
        mCoreExecutor.execute(() -> pushBooleanOption(type, value));
    }

    public void unregisterAllFriendlyObstructions() {
        mCoreExecutor.execute(() -> pushUnregisterAllFriendlyObstructions());
    }

    public void unregisterFriendlyObstruction(View view) {
        mCoreExecutor.execute(() -> pushUnregisterFriendlyObstruction(view));
    }

    /**
     * The player manager builds the new adapter on the calling thread. The JS attach is then
     * queued, the previous adapter is detached and the field is replaced. Detaching before
     * reassigning means the old adapter is released while it is still referenced here.
     */
    public void attachPlayer(Object player, Object adsListener) {
        final PlayerAdapterHandler playerAdapter = CoreEngine.getInstance().getPlayerManager().attachPlayer(player, adsListener);
        mCoreExecutor.execute(() -> pushPlayerAdapter(playerAdapter));
        if (mPlayerAdapter != null) mPlayerAdapter.detachPlayerOnSameThread();
        mPlayerAdapter = playerAdapter;
    }

    public void registerAdVerificationData(String vendorKey, String verificationScriptUrl, String verificationParameters) {
        // Calls the same JS registerAdVerificationData as the single-string overload, but with
        // three string arguments.
        mCoreExecutor.execute(() -> pushAdVerificationDataTriple(vendorKey, verificationScriptUrl, verificationParameters));
    }

    public void setOption(int type, int value) {
        mCoreExecutor.execute(() -> pushIntOption(type, value));
    }

    public void setOption(int type, String value) {
        mCoreExecutor.execute(() -> pushStringOption(type, value));
    }

    private void pushBooleanOption(int type, boolean value) {
        mObject.getProperty("setOption").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSNumber(type), mJSContext.createJSBoolean(value)});
    }

    private void pushUnregisterAllFriendlyObstructions() {
        mObject.getProperty("unregisterAllFriendlyObstructions").cast(JSFunction.class)
                .invoke(mObject, new JSValue[0]);
    }

    private void pushIntOption(int type, int value) {
        mObject.getProperty("setOption").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSNumber(type), mJSContext.createJSNumber(value)});
    }

    private void pushRegisterAdVerificationData(String verificationData) {
        mObject.getProperty("registerAdVerificationData").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSString(verificationData)});
    }

    private void pushStringOption(int type, String value) {
        mObject.getProperty("setOption").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSNumber(type), mJSContext.createJSString(value)});
    }

    private void pushCustomParameter(String value, String key) {
        mObject.getProperty("setCustomParameter").cast(JSFunction.class).
                invoke(mObject, new JSValue[]{mJSContext.createJSString(value), mJSContext.createJSString(key)});
    }

    /**
     * Builds a plain JS object with five function properties, each backed by one of the listener's
     * methods. The methods are found by reflection on the listener's runtime class using exact
     * parameter types. The object is then handed to JS setAdEventsListener. If a lookup throws,
     * the trace is printed, the remaining properties are skipped, and the partly filled object is
     * still passed on.
     */
    private void bindAdEventsListener(AdManager.AdEventsListener listener) {
        JSObject object = mJSContext.createJSObject();
        try {
            object.setProperty("onAdBreakBegin", mJSContext.createJSFunction(listener, Method.create(Void.class,
                    listener.getClass().getMethod("onAdBreakBegin", long.class, long.class, int.class))));
            object.setProperty("onAdBegin", mJSContext.createJSFunction(listener, Method.create(Void.class,
                    listener.getClass().getMethod("onAdBegin", long.class, long.class, String.class, int.class, int.class))));
            object.setProperty("onAdSkippable", mJSContext.createJSFunction(listener, Method.create(Void.class,
                    listener.getClass().getMethod("onAdSkippable", long.class, long.class))));
            object.setProperty("onAdEnd", mJSContext.createJSFunction(listener, Method.create(Void.class,
                    listener.getClass().getMethod("onAdEnd"))));
            object.setProperty("onAdBreakEnd", mJSContext.createJSFunction(listener, Method.create(Void.class,
                    listener.getClass().getMethod("onAdBreakEnd"))));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        mObject.getProperty("setAdEventsListener").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{object});
    }

    /**
     * Casts the raw JS value to an array and reuses parseAdBreakData, so the app listener only
     * sees Java objects.
     */
    private void deliverAdData(AdManager.AdDataListener listener, JSValue adList) {
        ArrayList<AdBreakData> adBreaks = parseAdBreakData(adList.cast(JSArray.class));
        listener.onAdData(adBreaks);
    }

    /**
     * Exposes wrapper.a as the onAdData property of a fresh JS object. The method is looked up on
     * the interface type, so any implementation works, including the lambda from
     * setAdDataListener.
     */
    private void bindAdDataListener(AdDataListenerWrapper wrapper) {
        JSObject object = mJSContext.createJSObject();
        try {
            object.setProperty("onAdData", mJSContext.createJSFunction(wrapper,
                    Method.create(Void.class, AdDataListenerWrapper.class.getMethod("a", JSValue.class))));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        mObject.getProperty("setAdDataListener").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{object});
    }

    private void pushActivateAdvertising() {
        mObject.getProperty("activateAdvertising").cast(JSFunction.class)
                .invoke(mObject, new JSValue[0]);
    }

    private void pushAdParameter(String key, String value) {
        mObject.getProperty("setAdParameter").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSString(key), mJSContext.createJSString(value)});
    }

    private void pushAdView(View view) {
        // The view crosses as the int handle returned by CoreMemory.register.
        int address = CoreMemory.getInstance().register(view);
        mObject.getProperty("setAdView").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSNumber(address)});
    }

    private void pushRegisterFriendlyObstructionView(View view, AdFriendlyObstructionPurpose purpose, String reason) {
        // The ordinal of purpose is sent, so reordering the AdFriendlyObstructionPurpose constants
        // changes the number the script receives.
        int address = CoreMemory.getInstance().register(view);
        mObject.getProperty("registerAdFriendlyObstructionView").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSNumber(address),
                        mJSContext.createJSNumber(purpose.ordinal()),
                        mJSContext.createJSString(reason)});
    }

    private void pushAdVerificationDataTriple(String vendorKey, String verificationScriptUrl, String verificationParameters) {
        mObject.getProperty("registerAdVerificationData").cast(JSFunction.class).invoke(mObject, new JSValue[]{mJSContext.createJSString(vendorKey),
                mJSContext.createJSString(verificationScriptUrl), mJSContext.createJSString(verificationParameters)});
    }

    private void pushAdUserInteraction(String type) {
        JSFunction function = mObject.getProperty("adUserInteraction").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSString(type)};
        function.invoke(mObject, args);
    }

    private void pushAdTouch(final MotionEvent event) {
        // The MotionEvent is registered with CoreMemory and passed to JS as an int handle, like
        // views.
        int address = CoreMemory.getInstance().register(event);
        JSFunction function = mObject.getProperty("adTouch").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSNumber(address)};
        function.invoke(mObject, args);
    }

    private void pushEventCallbackEnabled(boolean eventCallbackEnable) {
        JSFunction function = mObject.getProperty("setEventCallbackEnabled").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSBoolean(eventCallbackEnable)};
        function.invoke(mObject, args);
    }

    /**
     * Any exception from the lookup, invoke, cast or parsing is caught and printed. That leaves r
     * unset, so getAdList returns null.
     */
    private void fetchAdList(AtomicReference<List<AdBreakData>> r) {
        try {
            JSValue object = mObject.getProperty("getAdList");
            JSValue adBreaks = object.cast(JSFunction.class)
                    .invoke(mObject, new JSValue[0]);
            List<AdBreakData> adBreakDataList = parseAdBreakData(adBreaks.cast(JSArray.class));
            r.set(adBreakDataList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchPositionForBookmark(AtomicLong r) {
        // Unlike fetchAdList, failures here are not caught inside the task.
        JSFunction object = mObject.getProperty("getPositionForBookmark").cast(JSFunction.class);
        JSNumber position = object.invoke(mObject, new JSValue[0]).cast(JSNumber.class);
        r.set(position.getLong());
    }

    private void fetchPositionForPlayback(long positionForBookmark, AtomicLong r) {
        JSFunction function = mObject.getProperty("getPositionForPlayback").cast(JSFunction.class);
        JSValue[] args = {mJSContext.createJSNumber(positionForBookmark)};
        JSValue position = function.invoke(mObject, args);
        r.set(position.cast(JSNumber.class).getLong());
    }
}
