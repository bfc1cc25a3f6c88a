package com.velbevel.stubs;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the device stand-in: the app's context, as Robolectric's, noting which service requests
 * were binds. Robolectric lists binds with the services started, and the device starts only those
 * (Device.startServices). Named in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContext extends ShadowContextImpl {

	static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		binds.add(service);
		return super.bindService(service, connection, flags);
	}
}
