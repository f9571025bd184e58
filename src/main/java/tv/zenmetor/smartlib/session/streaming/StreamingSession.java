/*
 * Adds streaming-session control on top of AbstractSession: starting and stopping the session,
 * resolving content URLs and queries, and reading multicast and nanoCDN status from the JS object.
 * Simple getters follow the base-class pattern, where a fetch helper run through the executor
 * fills an atomic holder that is read right after. getURL and getQuery instead get a promise from
 * JS and attach a MotorJSValueCallback through then. They drain pending jobs so the handler can
 * fire, and call waitCallback before reading the result. Stopping the session also detaches and
 * clears the attached player adapter.
 */
package tv.zenmetor.smartlib.session.streaming;

import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;
import com.hippo.quickjs.android.JSValue;
import com.hippo.quickjs.android.Method;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.executor.MotorJSValueCallback;
import tv.zenmetor.smartlib.engine.manager.LoggerManager;
import tv.zenmetor.smartlib.session.SessionReport;

public class StreamingSession extends AbstractSession {
    static {
        // There is only one TAG field, declared in AbstractSession, so this reassignment changes
        // the log tag for the base class as well once this class is initialized.
        TAG = "BpkStreamingSession";
    }

    public StreamingSession(JSObject object) {
        super(object);
    }

    private void fetchUrl(String url, MotorJSValueCallback callback) {
        // getURL must return an object with a then function. A Java-backed function wrapping
        // callback.callback is registered as its fulfillment handler.
        JSObject promiseObject = mObject.getProperty("getURL").cast(JSFunction.class)
                .invoke(mObject, new JSValue[]{mJSContext.createJSString(url)}).cast(JSObject.class);
        try {
            Method method = Method.create(Void.class, MotorJSValueCallback.class.getMethod("callback", JSValue.class));
            promiseObject.getProperty("then").cast(JSFunction.class).invoke(promiseObject,
                    new JSValue[]{mJSContext.createJSFunction(
                            callback,
                            method
                    )});
            // Promise reactions run as pending jobs, so draining the queue here lets the then
            // handler run within this task when the promise has already settled.
            QuickJSUtils.executePendingJobs(mJSContext);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void fetchStopStreamingSessionReport(AtomicReference<SessionReport> r) {
        JSValue jsValue = mObject.getProperty("stopStreamingSession")
                .cast(JSFunction.class).invoke(mObject, new JSValue[0]);
        // A non-object result leaves r null. Pending jobs are drained in either case.
        if (jsValue instanceof JSObject) {
            JSObject resultObject = jsValue.cast(JSObject.class);
            JSObject sessionReportObject = resultObject.getProperty("sessionReport").cast(JSObject.class);
            SessionReport sessionReport = new SessionReport(sessionReportObject);
            r.set(sessionReport);
        }
        QuickJSUtils.executePendingJobs(mJSContext);
    }

    private void pushStartStreamingSession(String url, String assetId) {
        mObject.getProperty("startStreamingSession").cast(JSFunction.class).invoke(mObject,
                new JSValue[]{mJSContext.createJSString(url), mJSContext.createJSString(assetId)});
        // Draining jobs lets promise work started by startStreamingSession progress without
        // waiting for another call into the context.
        QuickJSUtils.executePendingJobs(mJSContext);
    }

    public int getAudioMulticastStatus() {
        // The holder starts at 0, which is returned if the task has not set it. The data and video
        // status getters behave the same way.
        AtomicInteger r = new AtomicInteger(0);
        mCoreExecutor.execute(() -> fetchAudioMulticastStatus(r));
        return r.get();
    }

    public int getDataMulticastStatus() {
        AtomicInteger r = new AtomicInteger(0);
        mCoreExecutor.execute(() -> fetchDataMulticastStatus(r));
        return r.get();
    }

    public String getQuery() {
        LoggerManager.getInstance().printDebugLogs(TAG, "Current thread: " + Thread.currentThread());
        // Starts as an empty string and is set only when the override decodes the settled value as
        // a JS string.
        AtomicReference<String> r = new AtomicReference<>("");
        MotorJSValueCallback resultParserCallback = new MotorJSValueCallback() {
            @Override
            protected void serializeToSyncTypeAndCopy(long remoteJSConValue) {
                JSValue queryValue = decodeJSValue(remoteJSConValue);
                r.set(queryValue.cast(JSString.class).getString());
                storedValue = encodeJSValue(mJSContext.createJSUndefined());
            }
        };
        mCoreExecutor.execute(() -> fetchQuery(resultParserCallback));
        // r is read only after waitCallback returns, and only the override writes it.
        resultParserCallback.waitCallback();
        return r.get();
    }

    public StreamingSessionResult getURL(String contentUrl) {
        LoggerManager.getInstance().printDebugLogs(TAG, "Current thread: " + Thread.currentThread());
        // The settled JS value must be an object with string url and errorMessage properties, and
        // both are copied into a StreamingSessionResult. r starts null, so null is returned if the
        // override never sets it.
        AtomicReference<StreamingSessionResult> r = new AtomicReference<>(null);
        MotorJSValueCallback resultParserCallback = new MotorJSValueCallback() {
            @Override
            protected void serializeToSyncTypeAndCopy(long remoteJSConValue) {
                JSValue result = decodeJSValue(remoteJSConValue);
                JSString jsUrl = result.cast(JSObject.class).getProperty("url").cast(JSString.class);
                JSString jsErrorMessage = result.cast(JSObject.class).getProperty("errorMessage").cast(JSString.class);
                StreamingSessionResult streamingSessionResult =
                        new StreamingSessionResult(jsUrl.getString(), jsErrorMessage.getString());
                r.set(streamingSessionResult);
                storedValue = encodeJSValue(mJSContext.createJSUndefined());
            }
        };
        mCoreExecutor.execute(() -> fetchUrl(contentUrl, resultParserCallback));
        resultParserCallback.waitCallback();
        return r.get();
    }

    public int getVideoMulticastStatus() {
        AtomicInteger r = new AtomicInteger(0);
        mCoreExecutor.execute(() -> fetchVideoMulticastStatus(r));
        return r.get();
    }

    public boolean isNanoCDNUsed() {
        // Returns false when the task has not set the holder.
        AtomicBoolean r = new AtomicBoolean(false);
        mCoreExecutor.execute(() -> fetchNanoCDNUsed(r));
        return r.get();
    }

    public void startStreamingSession(String url, String assetId) {
        mCoreExecutor.execute(() -> pushStartStreamingSession(url, assetId));
    }

    /**
     * The JS stop is queued first, then the adapter is detached and cleared on the caller's
     * thread, so getListener returns null afterwards. The report is null if JS returned no object
     * or the task had not run by the time execute returned.
     */
    public SessionReport stopStreamingSession() {
        AtomicReference<SessionReport> r = new AtomicReference<>(null);
        mCoreExecutor.execute(() -> fetchStopStreamingSessionReport(r));
        if (mPlayerAdapter != null) {
            mPlayerAdapter.detachPlayerOnSameThread();
            mPlayerAdapter = null;
        }
        return r.get();
    }

    private void fetchVideoMulticastStatus(AtomicInteger r) {
        JSFunction object = mObject.getProperty("getVideoMulticastStatus").cast(JSFunction.class);
        JSNumber value = object.invoke(mObject, new JSValue[0]).cast(JSNumber.class);
        r.set(value.getInt());
    }

    private void fetchDataMulticastStatus(AtomicInteger r) {
        JSFunction object = mObject.getProperty("getDataMulticastStatus").cast(JSFunction.class);
        JSNumber value = object.invoke(mObject, new JSValue[0]).cast(JSNumber.class);
        r.set(value.getInt());
    }

    private void fetchQuery(MotorJSValueCallback callback) {
        // Mirrors fetchUrl with no argument: the promise from getQuery gets the callback as its
        // then handler, and pending jobs are drained.
        JSObject promiseObject = mObject.getProperty("getQuery").cast(JSFunction.class).invoke(mObject, new JSValue[0]).cast(JSObject.class);
        try {
            Method method = Method.create(Void.class, MotorJSValueCallback.class.getMethod("callback", JSValue.class));
            promiseObject.getProperty("then").cast(JSFunction.class).invoke(promiseObject, new JSValue[]{mJSContext.createJSFunction(
                    callback,
                    method
            )});
            QuickJSUtils.executePendingJobs(mJSContext);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as stopStreamingSession() but sends errorCode as the single JS argument. The adapter is
     * cleared in the same way.
     */
    public SessionReport stopStreamingSession(int errorCode) {
        AtomicReference<SessionReport> r = new AtomicReference<>(null);
        mCoreExecutor.execute(() -> fetchStopStreamingSessionReportWithErrorCode(errorCode, r));
        if (mPlayerAdapter != null) {
            mPlayerAdapter.detachPlayerOnSameThread();
            mPlayerAdapter = null;
        }
        return r.get();
    }

    private void fetchStopStreamingSessionReportWithErrorCode(int errorCode, AtomicReference<SessionReport> r) {
        // The report is taken from the sessionReport property of the returned object, as in the
        // no-argument stop.
        JSValue jsValue = mObject.getProperty("stopStreamingSession")
                .cast(JSFunction.class).invoke(mObject, new JSValue[]{mJSContext.createJSNumber(errorCode)});
        if (jsValue instanceof JSObject) {
            JSObject resultObject = jsValue.cast(JSObject.class);
            JSObject sessionReportObject = resultObject.getProperty("sessionReport").cast(JSObject.class);
            SessionReport sessionReport = new SessionReport(sessionReportObject);
            r.set(sessionReport);
        }
        QuickJSUtils.executePendingJobs(mJSContext);
    }

    private void fetchNanoCDNUsed(AtomicBoolean r) {
        JSFunction object = mObject.getProperty("isNanoCDNUsed").cast(JSFunction.class);
        JSBoolean isNanoCDNUsed = object.invoke(mObject, new JSValue[0]).cast(JSBoolean.class);
        r.set(isNanoCDNUsed.getBoolean());
    }

    private void fetchAudioMulticastStatus(AtomicInteger r) {
        JSFunction object = mObject.getProperty("getAudioMulticastStatus").cast(JSFunction.class);
        JSNumber value = object.invoke(mObject, new JSValue[0]).cast(JSNumber.class);
        r.set(value.getInt());
    }
}
