/*
 * A process-wide holder of one Volley request queue, built lazily from the application context of
 * whichever context first asks for the instance. Later calls get the same object whatever context
 * they pass, and AddToReq only enqueues.
 */
package com.teltetix.teltetix.sing;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class FacebookVideoRequest {
    private static FacebookVideoRequest Instance;
    private Context context;
    private RequestQueue requestQueue;

    private FacebookVideoRequest(Context context) {
        this.context = context;
        requestQueue = getRequests();
    }

    private RequestQueue getRequests() {
        if (requestQueue == null) {
            // Using the application context keeps the queue from holding on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static synchronized FacebookVideoRequest getInstance(Context context) {
        if (Instance == null) {
            Instance = new FacebookVideoRequest(context);
        }
        return Instance;
    }

    public <T> void AddToReq(Request<T> request) {
        requestQueue.add(request);
    }
}
