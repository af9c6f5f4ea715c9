/*
 * A generic result callback: success gets the value and failure gets a HydraException.
 */
package com.anchorfree.hydrasdk.callbacks;

import android.support.annotation.NonNull;

import com.anchorfree.hydrasdk.exceptions.HydraException;

public interface Callback<T> {

    void success(@NonNull T t);

    void failure(@NonNull HydraException e);
}
