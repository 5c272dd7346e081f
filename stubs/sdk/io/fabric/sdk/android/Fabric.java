// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no package registry serves: only what
// the app calls. with() starts no kit; it only hands back an instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private Fabric()
	{
	}

	/**
	 * The real Fabric.with sets up one shared instance and returns it, while this stub builds a
	 * new one on every call.
	 */
	public static Fabric with(Context context, Kit... kits)
	{
		return new Fabric();
	}
}
