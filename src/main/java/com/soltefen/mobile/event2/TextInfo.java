/*
 * Value object for a view's text: its content, color, line count, size, bounds and alignment, plus
 * the mutable encryptedText, isRender and transformation set after construction. toJson serialises
 * it through a ConfigWriter, writing color as separate channel values and preferring encryptedText
 * over the plain text. equals and hashCode cover the same nine fields, so instances with equal
 * content collapse to one in hash-based collections.
 */
package com.soltefen.mobile.event2;

import android.graphics.Color;
import android.graphics.Rect;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.ConfigWriter;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Text related view info.
 */
public final class TextInfo implements JsonConvertible {

    public final String text;
    public final Integer color;
    public final Integer numberOfLines;
    public final Integer size;
    public final Rect loc;
    public final String alignment;
    /**
     * When set, this replaces text in the JSON output, while equals, hashCode and toString still
     * look at both fields.
     */
    public String encryptedText;
    public boolean isRender;
    public String transformation;

    /**
     * The mutable fields start unset: isRender is false, and encryptedText and transformation are
     * null.
     */
    public TextInfo(String text, Integer color, Integer numberOfLines, Integer size, Rect loc, String alignment) {
        this.color = color;
        this.numberOfLines = numberOfLines;
        this.size = size;
        this.loc = loc;
        this.alignment = alignment;
        this.text = text;
        isRender = false;
    }

    @Override
    public JSONObject toJson() {
        ConfigWriter json = new ConfigWriter();
        // color as r, g, b components and alpha in the 0..1 range
        JSONObject colorJson = null;
        // A null color leaves colorJson null instead of building an object. For 0x80FF0000, r is
        // 255, g and b are 0, and a is 128 / 255.0, about 0.502.
        if (color != null) {
            colorJson = new JSONObject();
            try {
                colorJson.put("r", Color.red(color.intValue()));
                colorJson.put("g", Color.green(color.intValue()));
                colorJson.put("b", Color.blue(color.intValue()));
                colorJson.put("a", Color.alpha(color.intValue()) / 255.0F);
            } catch (JSONException e) {
                Object[] params = new Object[0];
                JsonUtils.logger.logException('e', "Failed creating json point object", e, params);
            }
        }
        JsonUtils.put("color", json, colorJson);
        JsonUtils.put("numberOfLines", json, numberOfLines);
        JsonUtils.put("size", json, size);
        // encryptedText wins whenever it is non-null, so the plain text is left out once an
        // encrypted form is set; if both are null, no text key is written.
        String textToInsert = encryptedText == null? text : encryptedText;
        if (textToInsert != null) {
            // A failed insert is logged with the value, the key and the target object, and
            // serialisation goes on with the remaining fields.
            try {
                json.putValue("text", textToInsert);
            } catch (JSONException e) {
                Object[] params = new Object[3];
                params[0] = textToInsert;
                params[1] = "text";
                params[2] = json;
                JsonUtils.logger.logException('e', "Failed insert value %s for key %s to object %s", e, params);
            }
        }
        JsonUtils.put("loc", json, JsonUtils.toJson(loc));
        JsonUtils.put("alignment", json, alignment);
        JsonUtils.put("transformation",json,transformation);
        JsonUtils.put("isRender", json, isRender);
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TextInfo textInfo = (TextInfo) obj;
        if (isRender != textInfo.isRender) {
            return false;
        }
        // text is dereferenced directly here and in hashCode, so both expect a non-null text;
        // every other field is compared null-safely.
        if (!text.equals(textInfo.text)) {
            return false;
        }
        if (encryptedText != null ? !encryptedText.equals(textInfo.encryptedText) : textInfo.encryptedText != null) {
            return false;
        }
        if (color != null ? !color.equals(textInfo.color) : textInfo.color != null) {
            return false;
        }
        if (numberOfLines != null ? !numberOfLines.equals(textInfo.numberOfLines) : textInfo.numberOfLines != null) {
            return false;
        }
        if (size != null ? !size.equals(textInfo.size) : textInfo.size != null) {
            return false;
        }
        if (loc != null ? !loc.equals(textInfo.loc) : textInfo.loc != null) {
            return false;
        }
        if (alignment != null ? !alignment.equals(textInfo.alignment) : textInfo.alignment != null) {
            return false;
        }
        return transformation != null ? transformation.equals(textInfo.transformation) : textInfo.transformation == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals in a fixed order, with each null counting as 0, so
        // equal objects hash alike; reordering these lines changes the hash values but not
        // equality.
        int result = text.hashCode();
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (isRender ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as NULL, and isRender is not part of this text.
        return "TextInfo{" +
                "text='" + text + '\'' +
                ", encryptedText='" + (encryptedText == null? "NULL" : encryptedText) + '\'' +
                ", color=" + (color == null? "NULL" : color) +
                ", numberOfLines=" + (numberOfLines == null? "NULL" : numberOfLines) +
                ", size=" + (size == null? "NULL" : size) +
                ", loc=" + (loc == null? "NULL" : loc) +
                ", alignment='" + (alignment == null ? "NULL" : alignment) + '\'' +
                ", transformation='" + (transformation == null ? "NULL" : transformation) + '\'' +
                '}';
    }
}
