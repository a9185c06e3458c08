package com.norsavio.aerovisionrentacar.config;

/**
 * Addresses of the web service and the Places service, log tag and request codes. The server
 * address comes from the "aerovision.server" setting (a system property), by default this machine.
 */
public class AppConfig {
    /**
     * Read once when the class loads. Setting "aerovision.server" afterwards changes nothing, so
     * tests must set it before AppConfig is first used.
     */
    public static final String serverUrl = System.getProperty("aerovision.server", "http://localhost:8765");

    // Web service endpoint, without a trailing slash
    public static final String apiUrl = serverUrl + "/api";

    // Places web API base; "place/nearbysearch/json?..." is appended to it
    public static final String GOOGLE_SERVICE_URL = serverUrl + "/maps/api/";
    public static final String GOOGLE_LOCATION_KEY = System.getProperty("aerovision.placesKey", "");

    public static final String logPrefix = "AEROVISIONRENTACAR";

    /**
     * The permission result callback gets this code back and must compare against the same number.
     */
    public static final int ACCESS_FINE_LOCATION_PERMISSION_CODE = 1001;
}
