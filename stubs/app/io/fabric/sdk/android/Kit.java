// Stand-in for Fabric's Kit: the type Fabric.with accepts.
package io.fabric.sdk.android;

public abstract class Kit {
}
