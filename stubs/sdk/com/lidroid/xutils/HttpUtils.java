// Stand-in for xUtils 2's HttpUtils: runs HTTP requests with HttpURLConnection on background
// threads and reports to a RequestCallBack on the main thread. The JVM's proxy settings apply.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpUtils");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final String CHARSET = "UTF-8";
    /** xUtils 2's default connect and read timeout. */
    private static final int TIMEOUT = 15 * 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private interface Job<T> {
        T run() throws IOException;
    }

    /** Sends the params as a form body, or as multipart/form-data when a stream was added. */
    public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url,
                                   final RequestParams params, RequestCallBack<T> callBack) {
        return start(callBack, new Job<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T run() throws IOException {
                HttpURLConnection conn = request(method, url, params);
                InputStream in = conn.getInputStream();
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(in, body);
                    return (T) new String(body.toByteArray(), CHARSET);
                } finally {
                    in.close();
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Saves a GET of url to target. With autoResume, bytes already in target are kept and only
     * the rest is asked for; with autoRename, the file takes the name the server gives it.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      final boolean autoRename, RequestCallBack<File> callBack) {
        return start(callBack, new Job<File>() {
            @Override
            public File run() throws IOException {
                File file = new File(target);
                long have = autoResume && file.isFile() ? file.length() : 0;
                HttpURLConnection conn = open(url);
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                check(conn);
                boolean append = have > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = conn.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(file, append);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                    conn.disconnect();
                }
                String name = autoRename ? fileName(conn.getHeaderField("Content-Disposition")) : null;
                if (name != null) {
                    File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
                    if (file.renameTo(renamed)) {
                        file = renamed;
                    }
                }
                return file;
            }
        });
    }

    /**
     * Progress is never reported, because onLoading is not called anywhere here, unlike xUtils,
     * which calls it while a body is transferred.
     */
    private <T> HttpHandler<T> start(final RequestCallBack<T> callBack, final Job<T> job) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = job.run();
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<T>(result));
                        }
                    });
                } catch (final IOException e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                        }
                    });
                }
            }
        });
        // The returned handle is a new empty object unrelated to the running job, so the request
        // cannot be cancelled through it, unlike xUtils, whose HttpHandler has cancel().
        return new HttpHandler<T>();
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private static HttpURLConnection request(HttpRequest.HttpMethod method, String url,
                                             RequestParams params) throws IOException {
        if (params == null) {
            params = new RequestParams();
        }
        if (method == HttpRequest.HttpMethod.GET) {
            String query = formBody(params);
            if (query.length() > 0) {
                url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
            HttpURLConnection conn = open(url);
            check(conn);
            return conn;
        }
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (params.hasStream()) {
            String boundary = "----HttpUtils" + UUID.randomUUID().toString().replace("-", "");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            try {
                writeMultipart(params, boundary, out);
            } finally {
                out.close();
            }
        } else {
            byte[] body = formBody(params).getBytes(CHARSET);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        check(conn);
        return conn;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /** Text fields only, as name=value pairs joined by '&'. */
    private static String formBody(RequestParams params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (RequestParams.Part part : params.getParts()) {
            if (part.value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(part.name, CHARSET)).append('=')
                    .append(URLEncoder.encode(part.value, CHARSET));
        }
        return sb.toString();
    }

    private static void writeMultipart(RequestParams params, String boundary, OutputStream out)
            throws IOException {
        for (RequestParams.Part part : params.getParts()) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
            if (part.stream != null) {
                head.append("; filename=\"").append(part.name).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n");
            } else {
                head.append("\r\nContent-Type: text/plain; charset=").append(CHARSET).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(CHARSET));
            if (part.stream != null) {
                try {
                    copy(part.stream, out);
                } finally {
                    part.stream.close();
                }
            } else {
                out.write(part.value.getBytes(CHARSET));
            }
            out.write("\r\n".getBytes(CHARSET));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
    }

    /** A status outside 2xx is an error. */
    private static void check(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = conn.getResponseMessage();
            conn.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
    }

    private static String fileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        int i = disposition.indexOf("filename=");
        if (i < 0) {
            return null;
        }
        String name = disposition.substring(i + "filename=".length()).trim();
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end).trim();
        }
        name = new File(name.replace("\"", "")).getName();
        return name.length() > 0 ? name : null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
