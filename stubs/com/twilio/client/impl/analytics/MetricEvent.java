/* Stand-in for the Twilio Client SDK's analytics MetricEvent (see com.twilio.client.Twilio): metrics as JSON. */
package com.twilio.client.impl.analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricEvent extends Event {

    MetricEvent(JSONObject json) {
        super(json);
    }

    public static class Builder extends Event.Fields<Builder> {
        @Override
        Builder self() {
            return this;
        }

        public Builder payLoad(JSONArray payLoad) throws JSONException {
            json.put("payload", payLoad);
            return this;
        }

        public MetricEvent build() {
            return new MetricEvent(json);
        }
    }
}
