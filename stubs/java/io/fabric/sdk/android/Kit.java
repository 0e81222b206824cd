/*
 * Stand-in for the Fabric SDK's kit base class (see Fabric.java): a kit does nothing here.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
