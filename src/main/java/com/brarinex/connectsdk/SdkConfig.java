/*
 * Holds SDK-wide constants (preference file prefix, preference key names and SDK version) plus an
 * overridable server URL, in one lazily created shared instance. reset drops the instance, so the
 * next getInstance rebuilds it with the default URL and loses any value given to setServerUrl.
 */
package com.brarinex.connectsdk;

final class SdkConfig
{
    protected final String prefsFileName;
    protected final String appKeyName;
    protected final String tokenSentKey;
    protected final String registrationCompleteKey;
    protected final String sdkVersion;
    private static SdkConfig instance;
    private String serverUrl;
    SdkConfig()
    {
        appKeyName = "CONNECTED_APP_KEY";
        prefsFileName = "BrariNexPrefsFile";
        tokenSentKey = "sentTokenToServer";
        registrationCompleteKey = "registrationComplete";

        serverUrl = "https://ads.tracker.example";

        // Keeps only the digits of the version name
        sdkVersion = "1.18.0".replaceAll("[^0-9]","");
    }

    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public static void setServerUrl(String serverUrl) {
        getInstance().serverUrl = serverUrl;
    }

    public static void reset() {
        instance = null;
    }

    public static String getServerUrl() {
        return getInstance().serverUrl;
    }
}
