package tv.zenmetor.smartlib.session.streaming;

import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSObject;

import tv.zenmetor.motorjs.JSContext;
import tv.zenmetor.motorjs.QuickJSUtils;
import tv.zenmetor.smartlib.engine.CoreEngine;
import tv.zenmetor.smartlib.engine.executor.CoreExecutor;

/**
 * Options may be given when starting a StreamingSession. These provide optional configuration for your session.
 * <br><br>Here is a list of available options.
 * <ul>
 *     <li>REQUEST_REDIRECT_THIRD_PARTY_CDN: Enable/Disable redirection through Zenmetor CDN for third party CDN</li>
 *     <li>REQUEST_DIVERSITY: Enable/Disable request through Zenmetor Diversity</li>
 *     <li>REQUEST_NANO_CDN: Enable/Disable request through Zenmetor NanoCDN</li>
 *     <li>REQUEST_ZENMETOR_CDN: Enable/Disable request through Zenmetor CDN</li>
 *     <li>REQUEST_LOCAL_NANO_CDN_IF_CONNECTED_TO_WIFI: Enable/Disable NanoCDN caching when using wifi</li>
 *     <li>REQUEST_DIVERSITY_DYNAMIC_FAILOVER: Dynamic failover setting for Diversity</li>
 *     <li>REQUEST_BKYOU_IF_ZENMETOR_CDN: Enable/Disable request through Bkyou when Zenmetor CDN is used</li>
 *     <li>REQUEST_NANO_CDN_DURING_GET_QUERY: Enable/Disable nanocdn request during get query</li>
 *     <li>ULTRA_LOW_LATENCY_SUPPORT: Enable/Disable low latency support</li>
 *     <li>SESSION_KEEPALIVE: Enable/Disable session keepalive</li>
 *     <li>SESSION_TEARDOWN: Enable/Disable session teardown</li>
 *     <li>SESSION_REPORTING_MODE: SESSION_REPORTING_MODE_DEFAULT / SESSION_REPORTING_MODE_DISABLED / SESSION_REPORTING_MODE_KEEPALIVE_TEARDOWN / SESSION_REPORTING_MODE_METRICS_RECEIVER</li>
 *     <li>SESSION_KEEPALIVE_FREQUENCY: Delay between keepalive requests</li>
 *     <li>LEGACY_MULTICAST_ONLY: MULTICAST_ONLY / MULTICAST_INACTIVE_WAS_ACTIVE / MULTICAST_ACTIVE / MULTICAST_INACTIVE / MULTICAST_UNKNOWN</li>
 * </ul>
 * @see StreamingSessionClient
 * @see StreamingSession*/
public class StreamingSessionOptions {
    /**
     * Every JS call this class makes after construction is sent through this executor rather than
     * made on the caller's thread.
     */
    public CoreExecutor executor;
    public JSContext jsContext;
    /** @hide */
    public JSObject jsObject;
    /**
     * These are option values, not keys, and some share a number: MULTICAST_ONLY and
     * MULTICAST_INACTIVE are both 0, so a 0 cannot tell them apart. The SESSION_* and
     * SESSION_REPORTING_MODE_* groups also reuse 0 and -1.
     */
    public static final int
            MULTICAST_ONLY = 0,
            MULTICAST_INACTIVE_WAS_ACTIVE = 1,
            MULTICAST_ACTIVE = 2,
            MULTICAST_INACTIVE = 0,
            MULTICAST_UNKNOWN = -1,
            SESSION_ENABLED = 1,
            SESSION_DISABLED = -1,
            SESSION_ENABLED_IF_ZENMETOR_DOMAIN = 0,
            SESSION_REPORTING_MODE_DEFAULT = 0,
            SESSION_REPORTING_MODE_KEEPALIVE_TEARDOWN = 1,
            SESSION_REPORTING_MODE_METRICS_RECEIVER = 2,
            SESSION_REPORTING_MODE_DISABLED = -1;
    /**
     * enable /disable request through Zenmetor CDN for Third Party CDN URLs
     */
    public static final int REQUEST_REDIRECT_THIRD_PARTY_CDN = 100;

    /**
     * enable/disable request through Diversity
     */
    public static final int REQUEST_DIVERSITY = 101;

    /**
     * enable/disable request through nanocdn
     */
    public static final int REQUEST_NANO_CDN = 102;

    /**
     * enable/disable redirection through Zenmetor CDN
     */
    public static final int REQUEST_ZENMETOR_CDN = 103;

    /**
     * enable/disable nanocdn caching when using Wi-Fi
     */
    public static final int REQUEST_LOCAL_NANO_CDN_IF_CONNECTED_TO_WIFI = 104;

    /**
     * Dynamic failover setting for Diversity
     */
    public static final int REQUEST_DIVERSITY_DYNAMIC_FAILOVER = 105;

    /**
     * enable/disable request through Bkyou when Zenmetor CDN is used
     */
    public static final int REQUEST_BKYOU_IF_ZENMETOR_CDN = 107;

    /**
     * Enable/disable nanocdn request during get query
     * */
    public static final int REQUEST_NANO_CDN_DURING_GET_QUERY = 106;

    /**
     * Keys and values share one int space. ULTRA_LOW_LATENCY_SUPPORT and GDPR_DELETE are both 1,
     * and PIP_SESSION, GDPR_PREFERENCE and GDPR_ANONYMIZED are all 2, so a number's meaning
     * depends only on where it is passed.
     */
    public static final int ULTRA_LOW_LATENCY_SUPPORT = 1,
            SESSION_KEEPALIVE = 200,
            SESSION_TEARDOWN = 201,
            SESSION_REPORTING_MODE = 202,
            SESSION_KEEPALIVE_FREQUENCY = 203,
            LEGACY_MULTICAST_ONLY = 1000,
            USERAGENT_AD_EVENT = 300,
            TIMEOUT_NANO_CDN_REQUEST_ROUTER = 500,
            PIP_SESSION = 2,
            GDPR_DELETE = 1,
            GDPR_PREFERENCE = 2,
            GDPR_ANONYMIZED = 2,
            GDPR_ENCRYPTED = 3,
            GDPR_CLEAR = 4;

    /**
     * Instantiate a new StreamingSessionOptions object
     * */
    public StreamingSessionOptions() {
        executor = CoreEngine.getInstance().getCoreExecutor();
        jsContext = CoreEngine.getInstance().getJSContext();
        // jsObject stays null until this task runs. The option tasks submitted later to the same
        // executor dereference it.
        this.executor.execute(this::initJSObject);
    }

    private void initJSObject() {
        // Builds the JS-side smartlib.StreamingSessionOptions instance that every option call is
        // forwarded to.
        jsObject = QuickJSUtils.create(jsContext, "smartlib.StreamingSessionOptions");
    }

    /** Creates a StreamingSessionOptions object */
    public static StreamingSessionOptions create() {
        return new StreamingSessionOptions();
    }

    /** Gets the QuickJS StreamingSessionOptions object */
    public JSObject getJSObject() {
        // Null if read before the constructor's task has run.
        return jsObject;
    }

    /**
     * Set bool option for the current session
     *
     * @param key   Option key
     * @param value Value boolean
     *
     * @return StreamingSessionOptions The fluent API
     * @see StreamingSessionOptions list of available options
     */
    public StreamingSessionOptions option(final int key,final boolean value) {
        // Returns this so calls can be chained. The option itself is applied to jsObject inside
        // the executor task.
        this.executor.execute(() -> {
            applyBooleanOption(key, value);
        });
        return this;
    }

    /**
     * Set bool option for the current session
     *
     * @param key   Option key
     * @param value Value boolean
     *
     * @see StreamingSessionOptions list of available options
     */
    public void set(final int key,final boolean value) {
        // Same as option() with the fluent return dropped.
        option(key,value);
    }

    private void applyBooleanOption(final int key,final boolean value) {
        // The JS "option" function is looked up on every call. The key is always sent as a JS
        // number, while the value keeps its own JS type, so the boolean and int overloads send
        // different types for the same key.
        this.jsObject.getProperty("option")
                .cast(JSFunction.class)
                .invoke(this.jsObject,
                        this.jsContext.createJSNumber(key),
                        this.jsContext.createJSBoolean(value));
    }

    /**
     * Set int option for the current session
     *
     * @param key   Option key
     * @param value Value int
     * @return StreamingSessionOptions The fluent API
     *
     * @see StreamingSessionOptions list of available options
     */
    public StreamingSessionOptions option(final int key,final int value) {
        this.executor.execute(() -> {
            applyIntOption(key, value);
        });
        return this;
    }

    /**
     * Set int option for the current session
     *
     * @param key   Option key
     * @param value Value int
     *
     * @see StreamingSessionOptions list of available options
     */
    public void set(final int key,final int value) {
        option(key,value);
    }

    /**
     * Set string option for the current session
     *
     * @param key   Option key
     * @param value Value string
     * @return StreamingSessionOptions The fluent API
     *
     * @see StreamingSessionOptions list of available options
     */
    public StreamingSessionOptions option(final int key,final String value) {
        // The string is captured by the lambda and turned into a JS string only when the task
        // runs.
        this.executor.execute(() -> {
            applyStringOption(key, value);
        });
        return this;
    }

    /**
     * Set string option for the current session
     *
     * @param key   Option key
     * @param value Value string
     *
     * @see StreamingSessionOptions list of available options
     */
    public void set(final int key,final String value) {
        option(key,value);
    }

    private void applyIntOption(final int key,final int value) {
        // Same call as the boolean path, but the value is sent as a JS number.
        this.jsObject.getProperty("option")
                .cast(JSFunction.class)
                .invoke(this.jsObject,
                        this.jsContext.createJSNumber(key),
                        this.jsContext.createJSNumber(value));
    }

    private void applyStringOption(final int key,final String value) {
        this.jsObject.getProperty("option")
                .cast(JSFunction.class)
                .invoke(this.jsObject,
                        this.jsContext.createJSNumber(key),
                        this.jsContext.createJSString(value));
    }
}
