package com.norsavio.aerovisionrentacar.lib;

import android.app.Activity;

import java.util.Hashtable;

/**
 * Loads a Google web API URL, given as the request's "action", with a GET and hands the JSON
 * answer, or null on any failure, to the listener on the main thread.
 */
public class MapProxy extends ClientProxy {
    public MapProxy(Activity activity, boolean showDialog, boolean dialogCancelable, ClientProxyListener listener) {
        super(activity, showDialog, dialogCancelable, listener);
    }

    @Override
    protected String request(Hashtable params) throws Exception {
        // Only "action" is read, so the full URL with its query must be in it. Nothing is written,
        // so the request stays a GET.
        return read(open((String) params.get("action")));
    }
}
