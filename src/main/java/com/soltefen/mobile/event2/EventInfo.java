package com.soltefen.mobile.event2;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.GestureSample;
import com.soltefen.mobile.PageMetrics;
import com.soltefen.mobile.ResourceMetrics;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.capture2.HttpExchange;
import com.soltefen.mobile.capture.DomEventRecord;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.settings.RatioProvider;
import com.soltefen.mobile.D.ViewInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class EventInfo  {

    public static final Logger LOG = LoggerFactory.getLogger(EventInfo.class);

    public static final Point INVALID_POINT = new Point(-1, -1);
    public long startTime;
    public ActionType eventSource;
    public EventType eventType = EventType.userEvent;

    public String label;
    public String title;
    public boolean active;

    public Map<Thread, StackTraceElement[]> threadStackTraces;
    public Thread thread;
    public int lastIndex = -1;

    public int priority = -1;
    public boolean paused = false;
    public long deadline = -1;

    public HashSet tags;

    public com.airbnb.lottie.model.content.a layer;
    public boolean visible;
    public Point position, offset;
    public GestureSample stats;
    public GestureSample requestInfo;

    public Map<String, Object> extras;

    public int windowIndex;
    public int orderIndex;
    public String pageUrl;
    public String referrer;
    public HashMap attributes;
    public Collection<Map<String, Object>> attributeSets;
    public String locationName;
    public String screenId;
    public ScreenInfo.ScreenInfoData mode;
    public long timeMillis;
    public Collection<String> names;
    public ResourceMetrics resourceMetrics;
    public Collection<ClickableView> pendingEvents;
    public boolean valid;
    public Class<?> targetClass;
    public UUID uuid;
    public ArrayList clipRects;
    public View view;

    public boolean skipped;

    public ViewInfo frame;
    public ArrayList rects;
    public boolean scrolled;
    public MaskResolver layoutInfo;
    public String deviceName;
    public RatioProvider deviceInfo;
    public PluginViewRegistry helper;
    public SequenceEventData state;
    public ByteArrayKey visualPayload;
    public String text;

    public DomEventRecord region;
    public String group;

    public int depth;
    public HttpExchange result;
    public Map<String, PageMetrics> targets;
    public PageMetrics target;

    public View anchorView;

    public JsonConvertible buffer;

    public Throwable error;
    public JSONObject json;
    public Long duration;
    public long cpuTime;
    public boolean attached;

    /**
     * Leaves every field at its default, so eventSource and label stay null.
     */
    public EventInfo() {
        LOG.log('i', "create empty EventInfo, for unit test only!!!!", new Object[0]);
    }

    public EventInfo(ActionType actionType, String title) {
        label = title;
        eventSource = actionType;
    }

    public EventInfo(String id, EventType type) {
        label = id;
        eventType = type;
    }

    public EventInfo setPosition(Point position) {
        this.position = position;
        return this;
    }

    public EventInfo setRequestInfo(GestureSample requestInfo) {
        this.requestInfo = requestInfo;
        return this;
    }

    public EventInfo setStats(GestureSample stats) {
        this.stats = stats;
        return this;
    }

    public EventInfo setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public EventInfo setView(View view) {
        this.view = view;
        return this;
    }

    public EventInfo setEventSource(ActionType eventSource) {
        this.eventSource = eventSource;
        return this;
    }

    public void addTags(Collection<TextInfo> t) {
        // Returns early on empty input, so the set is only created when there is something to add.
        if (com.google.firebase.b.m(t)) {
            return;
        }
        if (tags == null) {
            tags = new HashSet<>();
        }
        tags.addAll(t);
    }

    public void addAttribute(String key, Object value) {
        // An empty key or a null value is ignored.
        if (!TextUtils.isEmpty(key) && value != null) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }

            // When a String is already stored under the key, the new value is appended after a
            // separator; for example, "a" then "b" gives "a \n b". Values of other types are
            // overwritten.
            if (attributes.containsKey(key) && attributes.get(key) instanceof String) {
                String s = (String) attributes.get(key);
                attributes.put(key, s + " \n " + value);
            } else {
                attributes.put(key, value);
            }
        }
    }

    public void addAttributes(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        // Bulk adds overwrite existing keys and never append, unlike addAttribute.
        attributes.putAll(map);
    }

    public PluginViewRegistry getHelper() {
        // Created lazily, so a single helper is shared by all later callers of this info.
        if (helper == null) {
            helper = new PluginViewRegistry();
        }
        return helper;
    }

    public void addClipRects(Collection<Rect> rects) {
        if (rects == null) {
            return;
        }
        // A null collection is ignored; otherwise rectangles are added after any already
        // collected.
        if (clipRects == null) {
            clipRects = new ArrayList();
        }
        clipRects.addAll(rects);
    }
}
