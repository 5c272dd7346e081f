package com.garrobex.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a means to install Adobe and instrument Lifecycle and custom event tracking. It
 * does not provide complete implementation of extant AOLMetricsAgent methods.
 */
public final class AdobeMetricsAgent implements AOLMetrics.AOLMetricsAgent {

    // Meta-data element names. These typically reside within the 'application' element in AndroidManifest.xml.
    /**
     * The meta-data element name for the Adobe channel.
     */
    public static final String META_DATA_CHANNEL = "adobeMarketingCloudChannel";

    /**
     * The friendly name for the application.
     */
    public static final String META_DATA_FRIENDLY_NAME = "adobeMarketingCloudFriendlyName";

    // Property names
    /**
     * The Adobe channel.
     * @see AdobeMetricsAgent#setChannel(String)
     * @see AdobeMetricsAgent#getBaseProperties()
     */
    public static final String PROPERTY_CHANNEL = "amc.channel";

    /**
     * The friendly name for the application.
     * @see AdobeMetricsAgent#setFriendlyName(String)
     * @see AdobeMetricsAgent#getBaseProperties()
     */
    public static final String PROPERTY_FRIENDLY_NAME = "amc.appFriendlyName";

    /**
     * The name used to uniquely identify the interaction.
     */
    public static final String PROPERTY_INTERACTION_NAME = "amc.interactionName";

    /**
     * The detail accompanying the interaction name.
     */
    public static final String PROPERTY_INTERACTION_DETAIL = "amc.interactionDetail";

    /**
     * A property added to every interaction that indicates which revision of Adobe Mobile Services was used
     * during instrumentation.
     *
     * @see AdobeMetricsAgent#getBaseProperties()
     */
    public static final String PROPERTY_METRICS_VERSION = "amc.aolMetricsVersion";

    // Pattern that channels must match
    private static final String CHANNEL_PATTERN = "[a-z]{2}\\.[a-z_]+_app";

    // Exception messages
    private static final String CHANNEL_PATTERN_EXCEPTION_MESSAGE =
            String.format("Channels must match the pattern \"%s\". Contact Jordan Ellis for details.", CHANNEL_PATTERN);
    private static final String META_DATA_EXCEPTION_MESSAGE =
            String.format("Please provide \"%s\" and \"%s\" meta-data element values. Contact Jordan Ellis for details.", META_DATA_CHANNEL, META_DATA_FRIENDLY_NAME);

    // Instance variables /////////////////////////////////////////////////////
    private String mChannel = null;
    private String mAppName = null;

    /**
     * Constructor that uses the application's AndroidManifest.xml meta-data element values to set required
     * Adobe properties.
     *
     * @param context The context of the <strong>application</strong>. Cannot be null.
     */
    public AdobeMetricsAgent(Context context) {

        // checks
        if (context == null) {
            // A null context fails fast, before any library state is touched.
            throw new IllegalArgumentException();
        }

        // set the context
        Config.setContext(context.getApplicationContext());

        // Attempt to get the channel and friendly name on install from the AndroidManifest.xml file
        try {

            // GET_META_DATA is required; without it appInfo.metaData is null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;

            // could occur if developers don't add the meta-data elements
            if (metaData != null) {
                // Bundle.getString returns null for an absent key, which the check below turns
                // into an exception.
                mChannel = metaData.getString(META_DATA_CHANNEL);
                mAppName = metaData.getString(META_DATA_FRIENDLY_NAME);
            }

            // ensure that the meta-data was provided and is valid
            if (mAppName == null || mChannel == null) {
                // Both values are required. A channel such as "en.news_app" matches the pattern:
                // two lowercase letters, a dot, then lowercase letters or underscores ending in
                // "_app". "EN.news_app" does not match.
                throw new IllegalArgumentException(META_DATA_EXCEPTION_MESSAGE);
            } else if (!mChannel.matches(CHANNEL_PATTERN)) {
                throw new IllegalArgumentException(META_DATA_EXCEPTION_MESSAGE);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // The lookup uses the app's own package name; the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Constructs an Adobe agent with the provided channel.
     *
     * @param context      The context of the <strong>application</strong>. Cannot be null.
     * @param channel      The channel associated with the app. Cannot be null and must match pattern "[a-z]{2}\\.[a-z_]+_app".
     */
    public AdobeMetricsAgent(Context context, String channel) {

        // check
        if (context == null) {
            // Unlike the manifest constructor, this one leaves the friendly name null until
            // setFriendlyName is called, and getBaseProperties then sends a null value. The
            // channel is validated before Config.setContext, so a rejected channel leaves the
            // context unset.
            throw new IllegalArgumentException();
        }

        // set the required settings
        setChannel(channel);

        // set the context
        Config.setContext(context.getApplicationContext());
    }

    // Public Methods /////////////////////////////////////////////////////////
    public AdobeMetricsAgent setChannel(String channel) {
        AOLMetrics.log();
        // The channel is replaced only after validation, so a rejected value leaves the previous
        // channel in place.
        if (channel == null || !channel.matches(CHANNEL_PATTERN)) {
            throw new IllegalArgumentException(CHANNEL_PATTERN_EXCEPTION_MESSAGE);
        }
        mChannel = channel;
        return this;
    }

    public AdobeMetricsAgent setFriendlyName(String friendlyName) {
        AOLMetrics.log();
        // Empty names are rejected the same as null ones.
        if (friendlyName == null || friendlyName.length() == 0) {
            throw new IllegalArgumentException();
        }
        mAppName = friendlyName;
        return this;
    }

    public AdobeMetricsAgent setDebug(boolean debug) {
        Config.setDebugLogging(debug);
        return this;
    }

    /**
     * start, stop, click and init do nothing for this agent; lifecycle tracking goes through
     * resume and paused.
     */
    @Override
    public void start(Context context) {

    }

    @Override
    public void stop(Context context) {

    }

    @Override
    public void resume() {
        AOLMetrics.log();
        Config.collectLifecycleData();
    }

    @Override
    public void paused() {
        AOLMetrics.log();
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void event(String name, Map<String, String> data) {
        AOLMetrics.log();

        // Each call builds a new map, so merging caller data never alters the agent's fields.
        Map<String, Object> mapData = getBaseProperties();
        // Caller data is merged after the base properties, so a caller key such as "amc.channel"
        // overrides the base value. data must not be null; HashMap.putAll throws
        // NullPointerException on null.
        mapData.putAll(data);
        Analytics.trackAction(name, mapData);
    }

    @Override
    public void event(String name) {
        AOLMetrics.log();

        Map<String, Object> mapData = getBaseProperties();
        Analytics.trackAction(name, mapData);
    }

    @Override
    public void pageview(String name, Map<String, String> data) {
        AOLMetrics.log();

        Map<String, Object> mapData = getBaseProperties();
        // The same merge order applies here: caller keys override base keys, and null data throws.
        mapData.putAll(data);
        Analytics.trackState(name, mapData);
    }

    @Override
    public void pageview(String name) {
        AOLMetrics.log();

        Map<String, Object> mapData = getBaseProperties();
        Analytics.trackState(name, mapData);
    }

    @Override
    public void click(String name, Map<String,String> data) {
    }

    @Override
    public void click(String name) {
    }

    @Override
    public void init() {
    }

    @Override
    public String getAgentName() {
        return AdobeMetricsAgent.class.getSimpleName();
    }

    /**
     * Provides the map of properties that should be tagged on to every instrumentation event.
     *
     * @return Key-value pairs of properties
     */
    public Map<String, Object> getBaseProperties() {

        // the map to return
        HashMap<String, Object> props = new HashMap<>();

        // put the default properties
        props.put(PROPERTY_CHANNEL, mChannel);
        props.put(PROPERTY_FRIENDLY_NAME, mAppName);
        // The version tag is fixed in code and sent with every event and page view.
        props.put(PROPERTY_METRICS_VERSION, "1.18");

        // return the props
        return props;
    }

}
