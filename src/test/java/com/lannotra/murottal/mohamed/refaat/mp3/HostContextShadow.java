package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's side of binding, for AppHost: a bind creates the service on its first use and is
 * answered with the service's own binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (AppHost.current != null) {
            AppHost.current.answerBind(intent, connection);
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (AppHost.current != null) {
            AppHost.current.unbound(connection);
        }
        super.unbindService(connection);
    }
}
