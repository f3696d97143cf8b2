/* Stand-in for the Twilio Client SDK's HTTP helper (see com.twilio.client.Twilio): httpclient's default client. */
package com.twilio.client.impl.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpHelper {

    public static HttpClient getDefaultHttpClient() {
        return HttpClients.createDefault();
    }
}
