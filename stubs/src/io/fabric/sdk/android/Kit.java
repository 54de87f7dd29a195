// Stand-in for Fabric's Kit type (not served by any registry): a component that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
