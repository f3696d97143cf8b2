/*
 * Performs blocking HTTPS calls and returns the response body as a string. requestGet and
 * requestPostJson each open an HttpsURLConnection, install a socket factory from a fresh TLSv1.2
 * context, connect, and then hand the response stream to inputStreamToString. All three methods
 * are static synchronized, so they share the class lock and only one of them runs at a time in the
 * process.
 */
package com.brilaro.twicall.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class RestApiHelper {

    private static final String TAG = RestApiHelper.class.getSimpleName();

    private static final String PROTOCOL = "TLSv1.2";

    public RestApiHelper() {
    }

    /**
     * The URL must use https, since the connection is cast to HttpsURLConnection, and headers must
     * be non-null; each entry becomes a request property before the method is set. No status check
     * is made here, but a 4xx or 5xx response makes getInputStream throw an IOException.
     */
    public static synchronized String requestGet(URL url, String method, Map<String,String> headers) throws IOException {
        InputStream inputStream = null;
        String result = null;
        HttpsURLConnection con = (HttpsURLConnection)url.openConnection();

        for (String key: headers.keySet()) {
            con.addRequestProperty(key, headers.get(key));
        }

        con.setRequestMethod(method);

        try {
            // TLSv1.2 with the platform's default trust managers and hostname verification
            SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
            sslContext.init(null, null, null);
            con.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception exception) {
            // Wrapping sends a missing protocol or a failed init through the single IOException
            // the method declares.
            throw new IOException(exception);
        }

        con.connect();

        inputStream = con.getInputStream();
        result = RestApiHelper.inputStreamToString(inputStream);
        inputStream.close();

        return result;
    }

    public static synchronized String requestPostJson(URL url, String method, String json) throws IOException {
        InputStream inputStream = null;
        String result = null;

        Log.d(TAG, "### url = " + url);

        HttpsURLConnection con = (HttpsURLConnection)url.openConnection();


        con.setRequestMethod(method);
        // With redirects off, a 3xx answer reaches the status check below and is reported as a
        // failure.
        con.setInstanceFollowRedirects(false);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        try {
            // TLSv1.2 with the platform's default trust managers and hostname verification
            SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
            sslContext.init(null, null, null);
            con.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception exception) {
            throw new IOException(exception);
        }

        con.connect();

        OutputStream out = con.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(json);
        writer.flush();
        writer.close();
        out.close();

        // Only exactly 200 counts as success, so a 201 or 204 also throws here.
        if(HttpURLConnection.HTTP_OK != con.getResponseCode()) {
            throw new IOException("Connect faild.");
        }

        inputStream = con.getInputStream();
        result = RestApiHelper.inputStreamToString(inputStream);

        return result;
    }

    /**
     * Reads with the platform default charset and joins lines with nothing between them, because
     * readLine drops the terminators: a body of "a\nb" comes back as "ab". Both the reader and the
     * stream are closed even if reading fails.
     */
    public static synchronized String inputStreamToString(InputStream is) throws IOException {
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            br.close();
            is.close();
        }

        return sb.toString();
    }
}
