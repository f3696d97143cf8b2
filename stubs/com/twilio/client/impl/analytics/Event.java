/* Stand-in for the Twilio Client SDK's analytics Event (see com.twilio.client.Twilio): one event as JSON. */
package com.twilio.client.impl.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    private final JSONObject json;

    Event(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final JSONObject json = new JSONObject();

        public Builder productName(String productName) throws JSONException {
            json.put("product_name", productName);
            return this;
        }

        public Builder eventName(String eventName) throws JSONException {
            json.put("event_name", eventName);
            return this;
        }

        public Builder groupName(String groupName) throws JSONException {
            json.put("group", groupName);
            return this;
        }

        public Builder level(Constants.SeverityLevel level) throws JSONException {
            json.put("level", level.name());
            return this;
        }

        public Builder payLoadType(String payLoadType) throws JSONException {
            json.put("payload_type", payLoadType);
            return this;
        }

        public Builder payLoad(JSONObject payLoad) throws JSONException {
            json.put("payload", payLoad);
            return this;
        }

        public Event build() {
            return new Event(json);
        }
    }
}
