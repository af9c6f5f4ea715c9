/*
 * A tagged wrapper over android.util.Log: debug and error format their message in the English
 * locale, and the Throwable overload logs its text with the stack trace.
 */
package com.anchorfree.hydrasdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Locale;

public class Logger {

    @NonNull
    private final String tag;

    private Logger(@NonNull String tag) {
        this.tag = tag;
    }

    @NonNull
    public static Logger create(@NonNull String tag) {
        return new Logger(tag);
    }

    public void debug(@NonNull String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void error(@NonNull String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public void error(@Nullable Throwable throwable) {
        // String.valueOf makes a null throwable log the text null instead of throwing.
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    /**
     * A message without arguments is logged as it is, so a '%' in logged data is no format.
     */
    @NonNull
    private static String format(@NonNull String format, Object... args) {
        // Locale.ENGLISH keeps number formatting the same on every device, so error("took %.1f s",
        // 2.5) logs took 2.5 s and never 2,5.
        return args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
    }
}
