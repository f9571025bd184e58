package tv.zenmetor.smartlib.session.streaming;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSBoolean;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;

/**
 * contains information about session errors.
 * */
public class StreamingSessionResult {
    /**
     * JS calls made after construction go through this executor.
     */
    public CoreExecutor executor;
    public JSContext jsContext;
    /** @hide */
    public JSObject jsObject;
    public String url;
    public int errorCode;
    public int detailedErrorCode;
    public String detailedErrorMessage;
    /**
     * Session result detailed error codes*/
    public static final int RESULT_NO_DETAILED_ERROR = 0, RESULT_DETAILED_ERROR_PARSING_ERROR = -1;
    /**
     *  Session result ERROR codes*/
    public static final int RESULT_NO_ERROR = 0,
            RESULT_SESSION_HAS_BEEN_STOPPED_DURING_REQUEST = 3500,
            RESULT_REQUEST_ALREADY_DONE = 3501,
            RESULT_API_PARAMETER_FORMAT_ERROR = 3400,
            RESULT_API_NOT_INITIALIZED = 3401,
            RESULT_NO_STREAMING_URL_FOUND = 3100,
            RESULT_CDN_RESPONSE_UNREADABLE = 3101,
            RESULT_REQUESTED_URL_NOT_FOUND_ON_CDN = 3102,
            RESULT_REQUESTED_URL_NOT_FOUND_ON_NANOCDN = 3103,
            RESULT_REQUESTED_URL_CDN_ERROR = 3104,
            RESULT_NANOCDN_SESSION_LIMIT_REACHED = 3201,
            RESULT_NANOCDN_SESSION_LIMIT_REACHED_ON_REQUESTED_CHANNEL = 3202,
            RESULT_NANOCDN_SERVICE_UNAVAILABLE = 3203,
            RESULT_NANOCDN_CHANNEL_UNAVAILABLE = 3204,
            RESULT_NANOCDN_REQUEST_LOCAL_IF_CONNECTED_TO_WIFI_NOT_ALLOWED = 3205,
            RESULT_NANOCDN_RESPONSE_UNREADABLE = 3206;

    /**
     * Wraps a JS StreamingSessionResult. The four fields are copied once here, on the constructing
     * thread rather than the executor, so later changes on the JS object do not show through them.
     * Each property must exist with the type it is cast to.
     */
    public StreamingSessionResult(JSObject jsStreamingSessionResult) {
        executor = CoreEngine.getInstance().getCoreExecutor();
        jsContext = CoreEngine.getInstance().getJSContext();
        this.jsObject = jsStreamingSessionResult;
        this.url = this.jsObject.getProperty("url").cast(JSString.class).getString();
        this.errorCode = this.jsObject.getProperty("errorCode").cast(JSNumber.class).getInt();
        this.detailedErrorCode = this.jsObject.getProperty("detailedErrorCode").cast(JSNumber.class).getInt();
        this.detailedErrorMessage = this.jsObject.getProperty("detailedErrorMessage").cast(JSString.class).getString();
    }

    private void fetchErrorMessage(AtomicReference<String> stringAtomicReference) {
        // getErrorMessage is a static function on smartlib.StreamingSessionResult, found from the
        // global object and called with null as this. Only errorCode is passed, never
        // detailedErrorCode.
        JSObject jsStreamingSessionResult = jsContext.getGlobalObject()
                .getProperty("smartlib")
                .cast(JSObject.class)
                .getProperty("StreamingSessionResult")
                .cast(JSObject.class);
        String errorMessage = jsStreamingSessionResult.getProperty("getErrorMessage")
                .cast(JSFunction.class)
                .invoke(null,
                        this.jsContext.createJSNumber(this.errorCode))
                .cast(JSString.class)
                .getString();
        stringAtomicReference.set(errorMessage);
    }

    private void fillFallbackURLList(AtomicReference<ArrayList<String>> fallbackReference) {
        // Appends to the list already held by the reference. Every element of the JS array must be
        // a JS string.
        JSArray fallbackJSArray = this.jsObject.getProperty("getFallbackURLList")
                .cast(JSFunction.class)
                .invoke(this.jsObject)
                .cast(JSArray.class);
        for (int i = 0 ; i < fallbackJSArray.getLength() ; i++) {
            fallbackReference.get().add(fallbackJSArray.getProperty(i).cast(JSString.class).getString());
        }
    }

    /**
     * Get the detailed error code.
     *
     * @see StreamingSessionResult#RESULT_NO_DETAILED_ERROR Errors
     * @return the detailed error code
     */
    public int getDetailedErrorCode() {
        return this.detailedErrorCode;
    }

    /**
     * Get the detailed error message.
     *
     * @return the detailed error message
     */
    public String getDetailedErrorMessage() {
        return this.detailedErrorMessage;
    }

    /**
     * Get the error code
     *
     * @return one of the StreamingSessionResult RESULT_* error codes
     * @see StreamingSessionResult  RESULT_NO_ERROR return that session has been initialized
     *  other errors can be found here*/
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Get the error message for the error code
     *
     * @return errorMessage String error message for the current error code
     */
    public String getErrorMessage() {

        // Starts as "" so the getter returns an empty string, not null, if the reference has not
        // been set.
        AtomicReference<String> stringAtomicReference = new AtomicReference<>("");
        this.executor.execute(() -> {
            fetchErrorMessage(stringAtomicReference);
        });

        return stringAtomicReference.get();
    }

    /**
     * Return the list of fallback URLs of the session
     * @return the list of fallback URLs
     */
    public ArrayList<String> getFallbackURLList() {
        // A new list for each call, filled by the task. An empty JS array gives an empty list.
        AtomicReference<ArrayList<String>> fallbackReference = new AtomicReference<>(new ArrayList<>());
        this.executor.execute(() -> {
            fillFallbackURLList(fallbackReference);
        });
        return fallbackReference.get();
    }

    /**
     * Get url
     *
     * @return the url request that resulted in final delivery
     * */
    public String getURL() {
        return this.url;
    }

    /**
     * Check if errors occured during session initialization
     * @return true if the error code is not RESULT_NO_ERROR, false otherwise
     * @see StreamingSessionResult#getErrorCode()
     * @see StreamingSessionResult#getErrorMessage()
     * */
    public boolean isError() {
        // Only errorCode decides this; detailedErrorCode plays no part.
        return (this.errorCode != RESULT_NO_ERROR);
    }

    /**
     * Check if nanocdn cache is used
     * @return true/false whether nanocdn engine is used
     * */
    public boolean isNanoCDNUsed() {
        // Stays false until the value from the JS result is stored.
        AtomicBoolean isNanocdnUsed = new AtomicBoolean(false);
        this.executor.execute(() -> {
            fetchNanoCDNUsed(isNanocdnUsed);
        });

        return isNanocdnUsed.get();
    }

    @Override
    public String toString() {
        // The labels carry an m prefix that the field names lack. Anything reading this text
        // depends on those labels, not the field names.
        return "StreamingSessionResult{" +
                "mURL='" + url + '\'' +
                ", mErrorCode=" + errorCode +
                ", mDetailedErrorCode=" + detailedErrorCode +
                ", mDetailedErrorMessage='" + detailedErrorMessage + '\'' +
                '}';
    }

    private void fetchNanoCDNUsed(AtomicBoolean nanocdnUsed) {
        boolean isNanocdnUsed = this.jsObject.getProperty("isNanoCDNUsed")
                .cast(JSFunction.class)
                .invoke(this.jsObject)
                .cast(JSBoolean.class)
                .getBoolean();
        nanocdnUsed.set(isNanocdnUsed);
    }
}
