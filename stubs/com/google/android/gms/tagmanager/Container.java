// Stand-in for Google Tag Manager's Container (play-services-tagmanager, not served).
// The values come from the app's default container raw resource (res/raw/gtm_default_container),
// which here is one JSON object of key -> value, for example
//   { "containerId": "GTM-XXXX", "containerVersion": "12", "uberEnabled": "true",
//     "healthcheckTimeoutSeconds": 10,
//     "someFlag": { "macro": "canOpenPackage", "packageName": "com.example.app" } }
// Strings, numbers and booleans are read as they are. A value that is an object with a "macro"
// member is a function-call macro: reading it calls the callback registered under that name with
// the object's other members as parameters (no callback registered = no value).
// getString gives null for a missing key (or JSON null).
package com.google.android.gms.tagmanager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Container {

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }

    private final String containerId;
    private final JSONObject values;
    private final Map<String, FunctionCallMacroCallback> macroCallbacks = new HashMap<String, FunctionCallMacroCallback>();

    Container(String containerId, JSONObject values) {
        this.containerId = containerId;
        this.values = values;
    }

    /** Reads the raw resource; null if it is missing or not a JSON object. */
    static Container fromResource(Context context, String containerId, int resourceId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new Container(containerId, new JSONObject(out.toString("UTF-8")));
        } catch (RuntimeException e) {
            // Resources.NotFoundException
            return null;
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    void copyCallbacksFrom(Container other) {
        macroCallbacks.putAll(other.macroCallbacks);
    }

    public String getContainerId() {
        return containerId;
    }

    public void registerFunctionCallMacroCallback(String functionName, FunctionCallMacroCallback callback) {
        macroCallbacks.put(functionName, callback);
    }

    public String getString(String key) {
        Object value = resolve(values.opt(key));
        return value == null ? null : String.valueOf(value);
    }

    private Object resolve(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject && ((JSONObject) value).has("macro")) {
            JSONObject call = (JSONObject) value;
            String name = call.optString("macro");
            FunctionCallMacroCallback callback = macroCallbacks.get(name);
            if (callback == null) {
                return null;
            }
            Map<String, Object> parameters = new HashMap<String, Object>();
            Iterator<String> keys = call.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!k.equals("macro")) {
                    Object p = call.opt(k);
                    parameters.put(k, p == JSONObject.NULL ? null : p);
                }
            }
            return callback.getValue(name, parameters);
        }
        return value;
    }
}
