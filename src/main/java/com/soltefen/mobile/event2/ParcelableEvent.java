/*
 * Carries an event across an Android Parcel in one of two layouts, chosen by the event's isEnabled
 * flag. The full layout holds the raw payload, name and active flag, and the light one holds the
 * title instead. A leading state byte, 1 for full and 0 for light, tells CREATOR which reader to
 * use. The readers take fields back strictly by position, so each reader must mirror its writer's
 * order field for field.
 */
package com.soltefen.mobile.event2;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * Parcelable implementation of the Event Interface
 */
public final class ParcelableEvent implements Parcelable {

    public static final Logger logger = LoggerFactory.getLogger(ParcelableEvent.class);

    /**
     * Stored as an EventContext, though only an EventImpl can be passed to the constructor.
     */
    public final EventContext event;

    public ParcelableEvent(EventImpl e) {
        event = e;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        EventContext e = event;
        e.getTitle();
        String prefix = e.getUrl();
        // An event without a url is refused before any byte is written. This exception leaves
        // writeToParcel, unlike errors inside the two writers below, which are only logged.
        if (prefix == null) {
            throw new IllegalArgumentException("An event must have at least a session id and a json description!");
        }
        try {
            if (e.isEnabled()) {
                writeFullEvent(dest);
            } else {
                writeLightEvent(dest);
            }
        } catch (Exception ex) {
            logger.log('e', "exception %s when writing event to parcel", ex.getMessage());
        }
    }

    public void writeFullEvent(Parcel dest) {
        // state
        dest.writeByte((byte) 1);
        EventContext e = event;
        dest.writeString(e.getUrl());
        dest.writeString(e.getSource());
        dest.writeString(e.getTarget());

        dest.writeString(e.getLabel());

        dest.writeInt(e.getEventType().ordinal());

        // The length is written separately so readEvent can size its array before readByteArray,
        // which reads the Parcel's own length prefix and expects it to match.
        byte[] payload = e.getPayload();
        dest.writeInt(payload.length);
        dest.writeByteArray(payload);

        dest.writeInt(e.getCount());
        dest.writeInt(e.getIndex());

        ByteArrayKey key = e.getKey();
        // A null key is written as length 0, which the readers take as no key.
        if (key != null) {
            dest.writeInt(key.kind);
            dest.writeByteArray(key.data, 0, key.kind);
        } else {
            dest.writeInt(0);
        }

        dest.writeString(e.getName());
        dest.writeByte((byte) (e.isActive() ? 1 : 0));
    }

    public void writeLightEvent(Parcel dest) {
        // state
        dest.writeByte((byte) 0);
        EventContext e = event;
        dest.writeString(e.getUrl());
        dest.writeString(e.getSource());
        dest.writeString(e.getTarget());
        dest.writeString(e.getLabel());

        dest.writeInt(e.getEventType().ordinal());

        // The light layout puts the title where the full one has the payload, and it leaves out
        // name and active.
        dest.writeString(e.getTitle());

        dest.writeInt(e.getCount());
        dest.writeInt(e.getIndex());

        ByteArrayKey key = e.getKey();
        if (key != null) {
            dest.writeInt(key.kind);
            dest.writeByteArray(key.data, 0, key.kind);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<ParcelableEvent> CREATOR = new Creator<ParcelableEvent>() {
        @Override
        public ParcelableEvent createFromParcel(Parcel source) {
            ParcelableEvent event = null;
            try {
                byte state = source.readByte();
                // Any state byte other than 1 is read as the light layout. An exception while
                // reading, such as an ordinal out of range for EventType, is logged and null is
                // returned.
                event = (state == 1) ? readEvent(source) : readLightEvent(source);
            } catch (Exception e) {
                logger.log('e', "exception %s when creating event from parcel", e.getMessage());
            }
            return event;
        }

        @Override
        public ParcelableEvent[] newArray(int size) {
            return new ParcelableEvent[size];
        }
    };

    public static ParcelableEvent readEvent(Parcel source) {
        String sessionId = source.readString();
        String target = source.readString();
        String url = source.readString();
        String content = source.readString();
        // The ordinal maps back to the right constant only while EventType keeps the same constant
        // order on both sides.
        EventType eventType = EventType.values()[source.readInt()];
        byte[] payload = new byte[source.readInt()];
        source.readByteArray(payload);
        int count = source.readInt();
        int position = source.readInt();
        byte[] keyData = null;
        int keyLen = source.readInt();
        if (0 != keyLen) {
            keyData = new byte[keyLen];
            source.readByteArray(keyData);
        }
        String name = source.readString();
        boolean active = 1 == source.readByte();
        ByteArrayKey key = null;
        if (0 != keyLen) {
            // The ByteArrayKey is rebuilt with the length that was read, which is the kind value
            // the writer used.
            key = new ByteArrayKey(keyData, keyLen);
        }

        return new ParcelableEvent(new EventImpl(sessionId, eventType,
                payload, key, count, name, content, url, position, target, active, null));
    }

    public static ParcelableEvent readLightEvent(Parcel source) {
        String sessionId = source.readString();
        String target = source.readString();
        String url = source.readString();
        String content = source.readString();
        EventType eventType = EventType.values()[source.readInt()];
        String title = source.readString();
        int count = source.readInt();
        int position = source.readInt();
        byte[] keyData = null;
        int keyLen = source.readInt();
        if (0 != keyLen) {
            keyData = new byte[keyLen];
            source.readByteArray(keyData);
        }
        ByteArrayKey key = null;
        if (0 != keyLen) {
            key = new ByteArrayKey(keyData, keyLen);
        }

        // A light event is built through the shorter EventImpl constructor, with the title in
        // place of a payload.
        return new ParcelableEvent(new EventImpl(sessionId, eventType,
                title, key, count, content, url, position, target));
    }
}
