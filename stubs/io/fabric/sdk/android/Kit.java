/*
 * Stand-in for the Fabric SDK's Kit (a feature module started by Fabric.with). Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
