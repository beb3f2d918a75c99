// Stand-in for Google Tag Manager's ContainerHolder (play-services-tagmanager, not served).
// Holds the container read from the app's default container raw resource. refresh() reads that
// resource again (there is no network container) and tells the listener on the holder's handler.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Context context;
    private final String containerId;
    private final int resourceId;
    private final Handler handler;
    private Container container;
    private Status status;
    private ContainerAvailableListener listener;

    ContainerHolder(Context context, String containerId, int resourceId, Handler handler) {
        this.context = context;
        this.containerId = containerId;
        this.resourceId = resourceId;
        this.handler = handler;
        load();
    }

    private void load() {
        Container loaded = Container.fromResource(context, containerId, resourceId);
        if (loaded == null) {
            // Keep the previous container (if any) when the resource cannot be read.
            if (container == null) {
                status = new Status(CommonStatusCodes.INTERNAL_ERROR,
                        "default container resource missing or unreadable");
            }
            return;
        }
        if (container != null) {
            loaded.copyCallbacksFrom(container);
        }
        container = loaded;
        status = Status.RESULT_SUCCESS;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        load();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContainerAvailableListener l = listener;
                if (l != null && container != null) {
                    String version = container.getString("containerVersion");
                    l.onContainerAvailable(ContainerHolder.this, version != null ? version : "");
                }
            }
        });
    }
}
