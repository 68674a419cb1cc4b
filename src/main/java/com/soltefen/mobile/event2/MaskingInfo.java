/*
 * Holds a view's text, identifiers, class, bounds and input hints, and turns a subset of them into
 * JSON or into a readable string.
 */
package com.soltefen.mobile.event2;

import android.graphics.Rect;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.ConfigWriter;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONObject;

/**
 * This class holds basic information about a view.
 */
public final class MaskingInfo implements JsonConvertible {
    public String text;
    public String id;
    public String selector;
    public String viewId;
    public String accLabel;
    public String className;
    public Rect rect;
    public String inputType;
    public String hint;
    public String placeholder;

    /**
     * The "viewId" entry is filled with the selector.
     *
     * @return A Json object describing the view.
     */
    @Override
    public JSONObject toJson() {
        // The ConfigWriter is returned as the JSONObject, so it is filled directly. Text, hint,
        // placeholder, inputType and the viewId field are not written here, while toString shows
        // all ten fields.
        ConfigWriter writer = new ConfigWriter();
        JsonUtils.put("id", writer, id);
        JsonUtils.put("selector", writer, selector);
        JsonUtils.put("viewId", writer, selector);
        JsonUtils.put("accLabel", writer, accLabel);
        JsonUtils.put("className", writer, className);
        // The rect is nested as its own JSON value, built by JsonUtils.toJson.
        JsonUtils.put("rect", writer, JsonUtils.toJson(rect));
        return writer;
    }


    @Override
    public String toString() {
        final StringBuilder sb;
        sb = new StringBuilder("MaskingInfo{");
        // A null string prints as null inside the quotes, because StringBuilder appends the word
        // null for a null reference.
        sb.append("text='").append(text).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", selector='").append(selector).append('\'');
        sb.append(", viewId='").append(viewId).append('\'');
        sb.append(", accLabel='").append(accLabel).append('\'');
        sb.append(", className='").append(className).append('\'');
        sb.append(", rect=").append(rect);
        sb.append(", hint='").append(hint).append('\'');
        sb.append(", placeholder='").append(placeholder).append('\'');
        sb.append(", inputType='").append(inputType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
