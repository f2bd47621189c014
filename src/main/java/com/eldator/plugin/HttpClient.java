/*
 * Sends protobuf POST requests asynchronously and lets the caller collect each result later by
 * polling with an id. post returns a new id at once and queues the request on a client derived
 * from one shared OkHttpClient. The OkHttp callback hands the outcome to a Handler, which stores
 * it in postResults on the Handler's thread. getPostResult returns null until that result exists
 * and then hands it out once.
 */
package com.eldator.plugin;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpClient {
    
    private final static String TAG = "HttpClient";
    
    /**
     * Reported both when the request fails outright and when a successful body cannot be read.
     */
    private final static int ERROR_CODE_NETWORK_FAILURE = 11002;
    private final static int ERROR_CODE_HTTP_STATUS_CODE_BASE = 10000;
    
    private final static MediaType MEDIA_TYPE_X_PROTOBUF = MediaType.parse("application/x-protobuf");
    
    public HttpClient() {
        Log.d(TAG, "HttpClient created.");
    }
    
    private class PostResult {
        public final int errorCode;
        public final byte[] data;

        public PostResult(int errorCode, byte[] data) {
            this.errorCode = errorCode;
            this.data = data;
        }
    }
    
    /**
     * Returns null while the request is still in flight, for an unknown id, or for an id already
     * collected, because the entry is removed on first read.
     */
    public PostResult getPostResult(int postId) {
        PostResult postResult = null;
        if (postResults.containsKey(postId)) {
            postResult = postResults.get(postId);
            postResults.remove(postId);
        }
        return postResult;
    }
    
    /**
     * Applies only to later post calls, since each call copies the current value into its own
     * client.
     */
    public void setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
    
    /**
     * Ids start at 1 and grow by one per call, so 0 is never returned.
     */
    public int post(String url, byte[] data) {
        final int postId = lastPostId + 1;
        lastPostId = postId;
        
        // newBuilder keeps the shared client's connection pool and dispatcher and only changes the
        // connect, read and write timeouts for this request.
        OkHttpClient client = sharedClient.newBuilder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build();
        Request request = new Request.Builder()
            .url(url)
            .post(RequestBody.create(MEDIA_TYPE_X_PROTOBUF, data))
            .build();
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            
            private void addPostResult(final int errorCode, final byte[] data) {
                // Posting the write to the Handler keeps the map from being touched on OkHttp's
                // callback threads.
                handler.post(new Runnable() {
                    public void run() {
                        HttpClient.this.postResults.put(postId,
                            new PostResult(errorCode, data));
                    }
                });
            }
            
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "HttpClient onFailure.", e);
                addPostResult(ERROR_CODE_NETWORK_FAILURE, null);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try (ResponseBody body = response.body()) {
                        // Error code 0 means success, and only then is data non-null.
                        addPostResult(0, body.bytes());
                    } catch (Throwable e) {
                        Log.e(TAG, "HttpClient onResponse fails.", e);
                        addPostResult(ERROR_CODE_NETWORK_FAILURE, null);
                    }
                } else {
                    // Non-2xx replies are reported as 10000 plus the HTTP status, e.g. 404 becomes
                    // 10404; the body is closed unread, which frees its connection.
                    response.close();
                    addPostResult(ERROR_CODE_HTTP_STATUS_CODE_BASE + response.code(), null);
                }
            }
        });
        
        return postId;
    }
    
    private int timeoutSeconds = 5;
    private int lastPostId = 0;
    
    private HashMap<Integer, PostResult> postResults = new HashMap<Integer, PostResult>();
    
    private final OkHttpClient sharedClient;
    private final Handler handler;
    
    {
        // The no-argument Handler binds to the Looper of the thread that constructs this object,
        // so that thread must have a Looper.
        sharedClient = new OkHttpClient();
        handler = new Handler();
    }
}
