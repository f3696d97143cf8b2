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

    /** The fields that events and metric events share. */
    abstract static class Fields<B extends Fields<B>> {
        final JSONObject json = new JSONObject();

        abstract B self();

        public B productName(String productName) throws JSONException {
            json.put("product_name", productName);
            return self();
        }

        public B eventName(String eventName) throws JSONException {
            json.put("event_name", eventName);
            return self();
        }

        public B groupName(String groupName) throws JSONException {
            json.put("group", groupName);
            return self();
        }

        public B level(Constants.SeverityLevel level) throws JSONException {
            json.put("level", level.name());
            return self();
        }

        public B payLoadType(String payLoadType) throws JSONException {
            json.put("payload_type", payLoadType);
            return self();
        }
    }

    public static class Builder extends Fields<Builder> {
        @Override
        Builder self() {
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
