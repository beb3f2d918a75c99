// Stand-in for Google Tag Manager's TagManager (play-services-tagmanager, not served).
// There is no network container here: loadContainerPreferNonDefault always answers with the
// container read from the app's default container raw resource (format: see Container).
// The result is delivered on the given handler (main looper by default), so callers see
// asynchronous delivery as with the real service.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public class TagManager {
    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new TagManager(app != null ? app : context);
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return loadContainerPreferNonDefault(containerId, defaultContainerResourceId, null);
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId, Handler handler) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        ContainerHolder holder = new ContainerHolder(context, containerId, defaultContainerResourceId, handler);
        return new LoadResult(holder, handler);
    }

    /** The load itself is immediate; the callback is posted to the handler. */
    private static class LoadResult extends PendingResult<ContainerHolder> {
        private final ContainerHolder holder;
        private final Handler handler;
        private boolean canceled;
        private boolean callbackSet;

        LoadResult(ContainerHolder holder, Handler handler) {
            this.holder = holder;
            this.handler = handler;
        }

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
            if (callbackSet) {
                throw new IllegalStateException("Result callback already set.");
            }
            callbackSet = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(holder);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            // The raw resource has already been read, so the timeout can never run out.
            setResultCallback(callback);
        }
    }
}
