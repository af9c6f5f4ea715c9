/*
 * Sends broadcasts limited to this package when a VPN session starts, updates or stops. Each
 * action is the app's package name plus a fixed suffix, so senders and receivers build the same
 * string from the static action methods. The three notify methods attach a SessionInfo, and only
 * notifyStop accepts null.
 */
package com.anchorfree.vpnsdk.userprocess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anchorfree.hydrasdk.vpnservice.credentials.AppPolicy;

/**
 * Tells the app's processes that a VPN session starts, changes or stops. The session travels as
 * SessionInfo under "extra:extra".
 */
public class VpnBroadcast {

    @NonNull
    private final Context context;

    public VpnBroadcast(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static String actionStarting(@NonNull Context context) {
        // For the package com.example this gives com.example.vpn.action.starting.
        return String.format("%s.vpn.action.starting", context.getPackageName());
    }

    @NonNull
    public static String actionUpdating(@NonNull Context context) {
        return String.format("%s.vpn.action.updating", context.getPackageName());
    }

    @NonNull
    public static String actionStop(@NonNull Context context) {
        return String.format("%s.vpn.action.stop", context.getPackageName());
    }

    public void notifyStarting(@NonNull SessionInfo sessionInfo) {
        send(actionStarting(context), sessionInfo);
    }

    public void notifyUpdating(@NonNull SessionInfo sessionInfo) {
        send(actionUpdating(context), sessionInfo);
    }

    public void notifyStop(@Nullable SessionInfo sessionInfo) {
        // Passing null still sends the stop broadcast, with a null value under the extra key.
        send(actionStop(context), sessionInfo);
    }

    private void send(@NonNull String action, @Nullable SessionInfo sessionInfo) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers inside this app, so other apps never get the
        // session details.
        intent.setPackage(context.getPackageName());
        // This uses the Parcelable overload of putExtra, so receivers read the value with
        // getParcelableExtra and SessionInfo.CREATOR.
        intent.putExtra("extra:extra", sessionInfo);
        context.sendBroadcast(intent);
    }

    public static class SessionInfo implements Parcelable {

        @NonNull
        private final String location;
        @NonNull
        private final AppPolicy policy;
        /**
         * The reason is the only field that may be null; writeString and readString carry null
         * through.
         */
        @Nullable
        private final String reason;
        @NonNull
        private final Bundle extra;

        public SessionInfo(@NonNull String location, @NonNull AppPolicy policy, @Nullable String reason, @NonNull Bundle extra) {
            this.location = location;
            this.policy = policy;
            this.reason = reason;
            this.extra = extra;
        }

        @NonNull
        public String getLocation() {
            return location;
        }

        @NonNull
        public AppPolicy getPolicy() {
            return policy;
        }

        @Nullable
        public String getReason() {
            return reason;
        }

        @NonNull
        public Bundle getExtra() {
            return extra;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (location, policy, reason, extra) fixes the read order in
            // createFromParcel; changing one side alone corrupts every field after it.
            dest.writeString(location);
            // writeParcelable records the class name, so the reader needs a ClassLoader that can
            // load AppPolicy.
            dest.writeParcelable(policy, flags);
            dest.writeString(reason);
            dest.writeBundle(extra);
        }

        public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
            @Override
            public SessionInfo createFromParcel(Parcel source) {
                // Reads in write order, passing the app's class loaders so AppPolicy and any
                // Parcelables in the Bundle can load in the receiving process.
                return new SessionInfo(
                        source.readString(),
                        source.<AppPolicy>readParcelable(AppPolicy.class.getClassLoader()),
                        source.readString(),
                        source.readBundle(SessionInfo.class.getClassLoader()));
            }

            @Override
            public SessionInfo[] newArray(int size) {
                return new SessionInfo[size];
            }
        };
    }
}
