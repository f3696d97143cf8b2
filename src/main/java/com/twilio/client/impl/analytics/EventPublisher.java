package com.twilio.client.impl.analytics;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.twilio.client.Twilio;
import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.net.HttpHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>EventPublisher provides API to publish metric and event data to MetricGateway and EventGateway resectively.</p>
 *
 * <p>This class provides a mechanism to push metric data to metric gateway. This class also provides, method
 * to push new event data to EventGateway.</p>
 *
 * <pre>
 * {@code
 * <code>
 *    EventPublisher eventPublisher = new EventPublisher("MyProductName", accessToken);
 *    JSONArray metricPayload = new JSONArray();
 *    // populate metric data.
 *    eventPublisher.publishMetrics("MyGroupName", "MyMetricName", metricPayload);
 *    ...
 *
 *    Date date = new Date();
 *    String concurrentCalls="2";
 *    String callsPlaced="1";
 *    String timeStampStr=date.toString();
 *    JSONObject eventPayload = new JSONObject();
 *         eventPayload.put("TimeStamp", timeStampStr);
 *         eventPayload.put("ConcurrentCalls", concurrentCalls);
 *         eventPayload.put("CallsPlaced", callsPlaced);
 *    eventPublisher.publish(Constants.SeverityLevel.WARNING, "EventGroup", "EventName", eventPayload);
 * </code>
 * }
 * </pre>
 *
 *
 */
@SuppressLint("NewApi")
public class EventPublisher {
    private static final Logger logger = Logger.getLogger(EventPublisher.class);

    /** TAG */
    private static final String TAG = EventPublisher.class.getSimpleName();

    /** capability token. */
    private String token;

    /** Product Name. */
    private String publisherName;

    /** Listener map.*/
    private Map<EventPublisherListener, Handler> listenerMap = new HashMap<EventPublisherListener, Handler>();

    /** eventGateWayURL url. */
    private String twilioProdSdkiEventGatewayURL = null;

    /** metricGateWayURL url. */
    private String twilioProdSdkiMetricsGatewayURL = null;

    /** push Metric Async Task. */
    private AsyncTask<Void, Void, Void> pushMetrics;

    /**
     * Creates {@link EventPublisher} with provided {@link String} publisherName and token.
     *
     * @param publisherName
     *            {@link String} productName
     * @param token
     *            {@link String} the capability token
     */
    public EventPublisher(String publisherName, String token) {
        if(token == null) {
            throw new NullPointerException("token must not be null.");
        }
        if (publisherName == null) {
            throw new NullPointerException("publisherName must not be null.");
        }

        this.token = token;

        this.publisherName = publisherName;
        // Without options, both gateway URLs come from Constants.
        this.twilioProdSdkiMetricsGatewayURL = com.twilio.client.impl.Constants.getKeyKibanaMetricsHostUrl();
        this.twilioProdSdkiEventGatewayURL = com.twilio.client.impl.Constants.getKeyKibanaEventGatewayHostUrl();
    }

    /**
     * Creates {@link EventPublisher} with provided {@link String} publisherName and token.
     *
     * @param publisherName
     *            {@link String} productName
     * @param token
     *            {@link String} the capability token
     * @param options
     *            host overrides keyed by "event-host" and "metrics-host"
     */
    public EventPublisher(String publisherName, String token, HashMap<String, String> options) {
        if(token == null) {
            throw new NullPointerException("token must not be null.");
        }

        if (publisherName == null) {
            throw new NullPointerException("publisherName must not be null.");
        }

        if (options == null) {
            throw new NullPointerException("options must not be null.");
        }

        this.token = token;
        this.publisherName = publisherName;

        // Only these two keys are read. A missing key leaves that gateway URL null.
        if (options.containsKey("event-host")) {
            twilioProdSdkiEventGatewayURL = options.get("event-host");
        }
        if (options.containsKey("metrics-host")) {
            twilioProdSdkiMetricsGatewayURL = options.get("metrics-host");
        }
    }

    /**
     * Adds a Network Listener to receive Metrics Gateway Communication Information.
     *
     * @param listener
     *          {@link EventPublisherListener}
     *
     * @see EventPublisherListener
     */
    public synchronized void addListener(EventPublisherListener listener) {
        // The handler is bound to the calling thread's Looper, so onError is delivered on that
        // thread. Adding the same listener again replaces its handler.
        Handler handler = setupListenerHandler();
        listenerMap.put(listener, handler);
    }

    /**
     * Removes a Network Listener to receive Metrics Gateway Communication Information.
     *
     * @param listener
     *          {@link EventPublisherListener}
     *
     * @see EventPublisherListener
     */
    public synchronized void removeListener(EventPublisherListener listener) {
        if (listenerMap != null) {
            listenerMap.remove(listener);
        }
    }

    /**
     * Updates the capability token.
     * @param newToken capability token
     */
    public void updateCapabilityToken(String newToken) {
        // The background task reads this field when it sends, so a new token also applies to
        // publishes already started but not yet sent. Null is not rejected here, unlike in the
        // constructors.
        this.token = newToken;
    }

    /**
     * publishMetrics is the core api used to publish metric data. The method constructs metric payload expected
     * by the metrics service and publishes metric data to metric gateway.
     *
     * @param groupName of type String
     * @param name of type String. Name of the metric
     * @param metrics of type @{@link JSONArray}
     * @throws Exception
     */
    public void publishMetrics(String groupName, String name, JSONArray metrics) throws Exception {
        // Metrics always go out at INFO level to the metrics gateway URL.
        MetricEvent metricEvent = new MetricEvent.Builder()
                .productName(this.publisherName)
                .eventName(name)
                .groupName(groupName)
                .level(Constants.SeverityLevel.INFO)
                .payLoadType("application/json")
                .payLoad(metrics).build();

        if (metricEvent != null) {
            publish(metricEvent.toJSONObject().toString(), twilioProdSdkiMetricsGatewayURL);
        }
    }

    /**
     * Publish EventData to the EventGateway.
     *
     * @param level of type @{@link Constants.SeverityLevel}
     * @param eventGroupname  of type String
     * @param eventName of type String
     * @param eventPayload of type @{@link JSONObject}
     * @throws Exception
     */
    public void publish(Constants.SeverityLevel level, String eventGroupname, String eventName, JSONObject eventPayload) throws Exception {
        Event event = new Event.Builder()
                .productName(this.publisherName)
                .eventName(eventName)
                .groupName(eventGroupname)
                .level(level)
                .payLoadType("application/json")
                .payLoad(eventPayload).build();

        publish(event.toJSONObject().toString(), twilioProdSdkiEventGatewayURL);
    }

    /**
     * Publish data to the given gateway host.
     *
     * @param content, the content to be published.
     * @param hostURL, the host url to which data need to be published.
     */
    private void publish(final String content, final String hostURL) {
        // Returns at once and the POST runs on an AsyncTask. Network failures there are only
        // logged and never thrown to the caller.
        logger.d("Start publishing events to : " + hostURL + "\n" + content);
        Proxy proxyTmp = null;
        // The proxy is looked up on the calling thread before the task starts, and only the
        // selector's first entry is used. A malformed or null hostURL makes URI.create throw here,
        // on the caller.
        if (Twilio.useHttpProxy) {
            ProxySelector proxySelector = ProxySelector.getDefault();
            List<Proxy> proxyList = proxySelector.select(URI.create(hostURL));
            if ((proxyList.size() >= 1)) {
                proxyTmp = proxyList.get(0);
            }
        }

        final Proxy finalProxy = proxyTmp;

        // Each call replaces this field, and earlier tasks keep running.
        pushMetrics = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Below API 9 the Apache HttpClient path below is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    try {
                        URL url = new URL(hostURL);
                        HttpURLConnection conn = null;
                        if (finalProxy != null) {
                            conn = (HttpURLConnection) url.openConnection(finalProxy);
                        } else {
                            conn = (HttpURLConnection) url.openConnection();
                        }
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestProperty("X-Twilio-Token", token);
                        conn.setRequestMethod("POST");

                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(content);
                        wr.flush();
                        wr.close();

                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();
                        // Only a non-200 response reaches listeners, with the code and status
                        // message. The error body is only logged. Exceptions never reach
                        // listeners.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            String result = "";
                            // Listen to the output if response code is anything but 200 OK
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(
                                            conn.getErrorStream()));
                            StringBuilder responseOutput = new StringBuilder();
                            String lineInput;
                            while ((lineInput = in.readLine()) != null) {
                                responseOutput.append(lineInput + "\n");
                            }
                            in.close();
                            result = responseOutput.toString();
                            logger.d("Response: " + responseCode + " - " + responseMessage + "-" + result);
                            notifyListeners(responseCode, responseMessage);
                        } else {
                            logger.d("Response: " + responseCode + " - " + responseMessage);
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, " " + e.toString());
                        logger.e(e.toString());
                    }
                } else {
                    HttpClient client = HttpHelper.getDefaultHttpClient();
                    if (finalProxy != null)
                        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, finalProxy);
                    HttpPost post = new HttpPost(hostURL);
                    post.addHeader("Content-Type", "application/json");
                    post.addHeader("X-Twilio-Token", token);
                    try {
                        StringEntity entity = new StringEntity(content);
                        post.setEntity(entity);
                        HttpResponse response = client.execute(post);
                        BasicResponseHandler handler = new BasicResponseHandler();
                        // BasicResponseHandler throws HttpResponseException for status 300 and
                        // above, so those statuses go to the catch and are only logged. On this
                        // path listeners hear only of codes below 300 other than 200, with the
                        // body as the message.
                        String result = handler.handleResponse(response);
                        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                            logger.d("Response: " + response.getStatusLine().getStatusCode() + " - " + result);
                        } else {
                            logger.d("Response: " + response.getStatusLine().getStatusCode() + " - " + result);
                            notifyListeners(response.getStatusLine().getStatusCode(), result);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
                return null;
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time. The thread pool lets publishes
        // run in parallel, so they may be sent out of order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pushMetrics.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            pushMetrics.execute();
        }
    }

    /**
     * Prefers the calling thread's Looper and falls back to the main thread's. A listener added
     * from a thread without a Looper therefore gets callbacks on the main thread.
     */
    private Handler setupListenerHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            return new Handler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            return new Handler(looper);
        }

        throw new IllegalArgumentException("EventPublisherListener must have a Looper.");
    }

    /**
     * Notify listeners about metrics gateway error occurred.
     */
    private synchronized void notifyListeners(int responseCode, String returnedRespose) {
        // Callbacks are posted, so onError runs later on each handler's thread rather than on the
        // background thread.
        for (Map.Entry<EventPublisherListener, Handler> entry : listenerMap.entrySet()) {
            final EventPublisherListener listener = entry.getKey();
            Handler handler = entry.getValue();
            if (handler != null) {
                handler.post(new java.lang.Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onError(new ErrorInfo(responseCode, returnedRespose));
                        }
                    }
                });
            }
        }
    }

    /**
     * Event Publisher Listener.
     */
    public interface EventPublisherListener {
        /**
         * Callback method to indicate that analyitcs framework has gotten an error while publishing metrics to
         * twilio platform.
         *
         * @param errorInfo
         * {@link ErrorInfo}
         */
        void onError(ErrorInfo errorInfo);
    }
}
