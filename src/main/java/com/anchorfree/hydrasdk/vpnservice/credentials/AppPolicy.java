/*
 * Wraps an int policy code, with forAll as the only public factory, and travels in a Parcel as
 * that single int.
 */
package com.anchorfree.hydrasdk.vpnservice.credentials;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Which apps the VPN tunnels.
 */
public class AppPolicy implements Parcelable {

    public static final int POLICY_FOR_ALL = 0;

    private final int policy;

    private AppPolicy(int policy) {
        this.policy = policy;
    }

    @NonNull
    public static AppPolicy forAll() {
        return new AppPolicy(POLICY_FOR_ALL);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend on the code alone, so a policy read back from a Parcel equals
        // the one that was written.
        return o instanceof AppPolicy && ((AppPolicy) o).policy == policy;
    }

    @Override
    public int hashCode() {
        return policy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(policy);
    }

    public static final Creator<AppPolicy> CREATOR = new Creator<AppPolicy>() {
        @Override
        public AppPolicy createFromParcel(Parcel source) {
            // Reads the one int that writeToParcel wrote; the reads must match the writes.
            return new AppPolicy(source.readInt());
        }

        @Override
        public AppPolicy[] newArray(int size) {
            return new AppPolicy[size];
        }
    };
}
