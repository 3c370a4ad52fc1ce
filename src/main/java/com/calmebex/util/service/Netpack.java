/*
 * Carries one payload as bytes plus a flags word and passes it across Binder as a Parcelable.
 * Strings are stored as UTF-16LE bytes. A split header reuses the same shape: its bytes hold the
 * message id, size holds the full payload length and count holds the number of parts.
 */
package com.calmebex.util.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

public final class Netpack implements Parcelable {
    /**
     * writeToParcel reads the length of these payload bytes, so they must be set before the object
     * is sent.
     */
    public byte[] result = null;
    public int flags = 0;
    public int size = 0;
    public int count = 0;

    public final static int FLAG_STRING = 0x01;
    public final static int FLAG_ERROR = 0x02;
    public final static int FLAG_SPLIT = 0x04;

    protected Netpack(Parcel in) {
        // Fields are read in the order writeToParcel writes them: flags, size, count, length,
        // bytes.
        flags = in.readInt();
        size = in.readInt();
        count = in.readInt();
        int bytesLength = in.readInt();
        result = new byte[bytesLength];
        in.readByteArray(result);
    }

    public Netpack() {
    }

    public Netpack(byte[] data) {
        result = data;
    }

    public Netpack(String value) {
        flags = FLAG_STRING;
        result = value.getBytes(StandardCharsets.UTF_16LE);
    }

    public static Netpack errorResult(String value) {
        Netpack sm = new Netpack(value);
        // Replaces the flags, so the error text is not marked as a string.
        sm.flags = FLAG_ERROR;
        return  sm;
    }

    public static Netpack splitResult(String id, int count, int size, int flags) {
        Netpack sm = new Netpack(id);
        // Keeps the payload's own flags, so the reassembled message gets them back once SPLIT is
        // cleared.
        sm.flags = flags | FLAG_SPLIT;
        sm.size = size;
        sm.count = count;
        return sm;
    }

    public boolean isString() {
        return (flags & FLAG_STRING) != 0;
    }

    public boolean isError() {
        return (flags & FLAG_ERROR) != 0;
    }

    public boolean isSplit() {
        return (flags & FLAG_SPLIT) != 0;
    }

    public String stringValueNoCheck() {
        return new String(result, StandardCharsets.UTF_16LE);
    }

    /**
     * Turns an error reply into a ServiceError whose message is the text sent by the other side.
     */
    public void checkError() throws ServiceError {
        if ((flags & FLAG_ERROR) != 0) {
            throw new ServiceError(stringValueNoCheck());
        }
    }

    public String stringValue() {
       if ((flags & FLAG_STRING) == 0) {
           throw new RuntimeException("Response is not string.");
       }
        return new String(result, StandardCharsets.UTF_16LE);
    }

    public static final Creator<Netpack> CREATOR = new Creator<Netpack>() {
        @Override
        public Netpack createFromParcel(Parcel in) {
            return new Netpack(in);
        }

        @Override
        public Netpack[] newArray(int size) {
            return new Netpack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
        dest.writeInt(size);
        dest.writeInt(count);
        dest.writeInt(result.length);
        dest.writeByteArray(result);
    }
}
