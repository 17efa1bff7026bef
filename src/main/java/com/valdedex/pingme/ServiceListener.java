/*
 * Declares a single no-argument update() callback for implementers to supply.
 */
package com.valdedex.pingme;

public interface ServiceListener {
    public void update();
}
