package com.daldaro.smartaccess.requests;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.InternetConnectionHelper;

/**
 * Class with implementation of volley queue.
 */
public class HttpRequestServiceQueue {

    private static HttpRequestServiceQueue instance;

    private static final String TAG = HttpRequestServiceQueue.class.getSimpleName();

    private RequestQueue queue;

    /**
     * Singleton class constructor.
     */
    private HttpRequestServiceQueue() {
        queue = Volley.newRequestQueue(SmartAccessApplication.getAppContext());
    }

    /**
     * Method for getting instance for this class.
     * @return      instance object of HttpRequestServiceQueue
     */
    public static HttpRequestServiceQueue getInstance(){
        if(instance == null){
            instance = new HttpRequestServiceQueue();
        }
        return instance;
    }

    /**
     * Method for adding request into queue.
     * @param request       request object for adding in queue
     */
    public void addRequestInQueue(Request request){
        if(InternetConnectionHelper.isNetworkAvailable()){
            queue.add(request);
        } else {
            Toast.makeText(SmartAccessApplication.getAppContext(), "Internet connection error.", Toast.LENGTH_LONG).show();
        }
    }

    public RequestQueue getQueue(){
        return queue;
    }
}
