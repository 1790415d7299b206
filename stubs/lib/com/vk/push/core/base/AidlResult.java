// Stand-in for the VK push SDK's AidlResult (the SDK is not served): the parcelled answer that
// AsyncCallback carries across the binder, here a Bundle written and read as it is.
package com.vk.push.core.base;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class AidlResult implements Parcelable {
    public final Bundle data;

    public AidlResult(Bundle data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(data);
    }

    public static final Creator<AidlResult> CREATOR = new Creator<AidlResult>() {
        @Override
        public AidlResult createFromParcel(Parcel in) {
            return new AidlResult(in.readBundle(AidlResult.class.getClassLoader()));
        }

        @Override
        public AidlResult[] newArray(int size) {
            return new AidlResult[size];
        }
    };
}
