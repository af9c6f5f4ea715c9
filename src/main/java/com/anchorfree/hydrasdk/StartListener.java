/*
 * A single callback that receives the delay before a start is needed.
 */
package com.anchorfree.hydrasdk;

public interface StartListener {

    void onStartRequired(long delay);
}
