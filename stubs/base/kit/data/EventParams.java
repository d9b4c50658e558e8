// Stand-in for the maker's analytics SDK's event parameters, which no registry serves: a JSON
// object of key-value pairs.
package base.kit.data;

import org.json.JSONException;
import org.json.JSONObject;

public class EventParams {
    public static class Builder {
        private final JSONObject json = new JSONObject();

        public Builder put(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
