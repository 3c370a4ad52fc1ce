/*
 * Parcelable result of a command: carries either a result string or an error string, and both
 * start as null. writeToParcel and the Parcel constructor must keep the same field order, error
 * then result. CREATOR rebuilds instances through that constructor.
 */
package com.calmebex.mobileadapter.dataprovider;

import android.os.Parcel;
import android.os.Parcelable;

public final class Result implements Parcelable {
    public String error = null;
    public String result = null;

    public Result() {
    }
    public Result(String value) {
        result = value;
    }
    /**
     * Leaves result null, so a caller can tell failure by a non-null error.
     */
    static public Result errorResult(String err) {
        Result r = new Result();
        r.error = err;
        return r;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error);
        dest.writeString(result);
    }

    protected Result(Parcel in) {
        error = in.readString();
        result = in.readString();
    }


    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
