/*
 * Requests run one at a time on a single daemon worker thread over HttpURLConnection, and each
 * result is posted to the main looper, where the request leaves the shared PENDING list and,
 * unless cancelled, reaches deliverResponse or deliverError. cancelAll only flags requests still
 * in PENDING: a flagged one skips the network, or its result is dropped at delivery. A status of
 * 400 or more becomes a ServerError, a socket timeout a TimeoutError, other I/O failures a
 * NetworkError and a RuntimeException a ParseError.
 */
package com.torlatec.framework.volley;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the maker's framework piece volley.RequestManager: runs requests one at a time on
 * a worker thread with HttpURLConnection (which honours the JVM's proxy settings) and delivers
 * the listener calls on the main thread. Connection failures give a NetworkError, timeouts a
 * TimeoutError, an HTTP status of 400 or more a ServerError.
 */
public class RequestManager {

    private static final int TIMEOUT_MS = 15000;
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
    private static final List<Request<?>> PENDING = new ArrayList<Request<?>>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "RequestManager");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private RequestManager() {
    }

    /** Nothing needs the context: kept for the callers, which call it once at start. */
    public static void init(Context context) {
    }

    public static void addRequest(final Request<?> request, Object tag) {
        request.setTag(tag);
        synchronized (PENDING) {
            PENDING.add(request);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    /** A MultiPartStringRequest builds its own multipart body, so it runs like any request. */
    public static void addFileRequest(Request<?> request, Object tag) {
        addRequest(request, tag);
    }

    /** Cancels every request not yet delivered whose tag equals the given one. */
    public static void cancelAll(Object tag) {
        synchronized (PENDING) {
            for (Request<?> request : PENDING) {
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private static <T> void perform(final Request<T> request) {
        if (request.isCanceled()) {
            deliver(request, null);
            return;
        }
        Response<T> response;
        try {
            NetworkResponse networkResponse = execute(request);
            if (networkResponse.statusCode >= 400) {
                throw new ServerError(networkResponse);
            }
            response = request.parseNetworkResponse(networkResponse);
        } catch (SocketTimeoutException e) {
            response = Response.error(new TimeoutError(e));
        } catch (IOException e) {
            response = Response.error(new NetworkError(e));
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            response = Response.error(new ParseError(e));
        }
        deliver(request, response);
    }

    private static <T> void deliver(final Request<T> request, final Response<T> response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (PENDING) {
                    PENDING.remove(request);
                }
                if (request.isCanceled() || response == null) {
                    return;
                }
                if (response.isSuccess()) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }

    private static NetworkResponse execute(Request<?> request) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(METHODS[request.getMethod()]);
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<String, String>();
            for (String name : connection.getHeaderFields().keySet()) {
                if (name != null) {
                    responseHeaders.put(name, connection.getHeaderField(name));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NetworkResponse(status, readAll(in), responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
