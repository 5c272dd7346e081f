// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no package registry serves: only what
// the app calls, doing nothing.
package io.fabric.sdk.android;

/**
 * The real Kit is generic and declares abstract methods that subclasses must implement; this one
 * declares none.
 */
public abstract class Kit
{
}
