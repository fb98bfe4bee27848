/*
 * Wraps either an org.json object or an array behind accessors that catch JSONException, print its
 * stack trace and fall back to a default, an empty string or null. Object-backed and array-backed
 * instances are separate kinds: each constructor sets only one of jsonObject and jsonArray, and
 * each accessor reads only one of them, so callers must know which kind they hold. Nested values
 * come back wrapped in new JSON instances, which lets callers chain lookups down a parsed
 * document.
 */
package com.draleza.t5lib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    
    public JSON() {
        jsonObject = null;
        jsonArray = null;
    }

    public JSON(JSONObject jobj) {
        jsonObject = jobj;
    }

    public JSON(JSONArray ja) {
        jsonArray = ja;
    }

    public JSON(ArrayList<String> list) {
        jsonArray = new JSONArray(list);
    }

    /**
     * On malformed text the stack trace is printed and jsonObject stays null, so the typed getters
     * later return their defaults.
     */
    public JSON(String jstr) {
        try {
            jsonObject = new JSONObject(jstr);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public JSONArray getArray() {
        return jsonArray;
    }
    
    public JSONObject getObject() {
        return jsonObject;
    }

    /**
     * Counts the elements of the wrapped array, so it needs an array-backed instance.
     */
    public int length() {
        return jsonArray.length();
    }

    /**
     * Does nothing when the instance has no object.
     */
    public void putString(String name,String value) {
        if (null != jsonObject) {
            try {
                jsonObject.put(name,value);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }        
    }
    
    public JSON getJSONObject(int pos) {
        JSON json = null;
        try {
            json = new JSON(jsonArray.getJSONObject(pos));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return json;
    }

    public JSON getJSONObject(String name) {
        JSON json = null;
        try {
            json = new JSON(jsonObject.getJSONObject(name));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return json;
    }
    
    /**
     * def doubles as the result: it is overwritten only when the lookup succeeds, so a missing key
     * or a null object returns the caller's fallback.
     */
    public double getDouble(String name, double def) {
        if (null != jsonObject) {
            try {
                def = jsonObject.getDouble(name);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return def;
    }
    
    public int getInt(String name, int def) {
        if (null != jsonObject) {
            try {
                def = jsonObject.getInt(name);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return def;
    }

    public boolean getBoolean(String name, boolean def) {
        if (null != jsonObject) {
            try {
                def = jsonObject.getBoolean(name);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return def;        
    }

    public long getLong(String name, long def) {
        if (null != jsonObject) {
            try {
                def = jsonObject.getLong(name);
            } catch (JSONException je) {
                je.printStackTrace();
            }            
        }
        return def;
    }

    /**
     * Returns "" rather than null both when there is no object and when the lookup throws, since
     * str keeps its initial value.
     */
    public String getString(String name) {
        String str = "";
        if (null == jsonObject) {
            return str;
        }
        try {            
            str = jsonObject.getString(name);
            if (null == str) {
                str = "";
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        
        return str;
    }

    /**
     * Unlike getArrayAt, a failed lookup returns null itself rather than a wrapper.
     */
    public JSON getArrayFromObject(String name) {
        JSONArray ja = null;
        try {
            ja = jsonObject.getJSONArray(name);
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
        return new JSON(ja);
    }
    
    /**
     * On failure the returned wrapper holds a null array, so callers get a non-null JSON whose
     * getArray() is null.
     */
    public JSON getArrayAt(int pos) {
        JSONArray ja = null;
        try {
            ja = jsonArray.getJSONArray(pos);
        } catch (JSONException je) {
            je.printStackTrace();            
        }
        return new JSON(ja);
    }
}
