/*
 * The host activity implements this so AHXInterface can queue Runnables onto its GL thread.
 */
package com.company.ahxinterface;

public abstract interface AHXRunOnGLThread {
    public abstract void runOnGLThread(Runnable r);
}
