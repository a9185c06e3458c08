package com.norsavio.aerovisionrentacar.lib;

import android.content.Context;

import org.json.JSONException;

/**
 * Receives the web service's answer on the main thread; result is null when the request failed.
 */
public interface ClientProxyListener {
    /**
     * A JSONException thrown here is logged by ClientProxy and goes no further.
     */
    void onResultAvailable(String result, Context context) throws JSONException;
}
