/*
 * Loads one Tag Manager container per process through a lazily created static instance, and lets
 * callers read its strings or defer work until loading ends. The first call to init, or to any
 * public method through ensureInstance, starts loadContainer. Its result callback stores the
 * holder, registers the canOpenPackage macro and then runs the runnables queued by runWhenReady.
 * Until that callback runs, getContainer and getString return null, so reads that need real values
 * belong inside runWhenReady.
 */
package teldera.co.uk.deltacharlie.container;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import teldera.co.uk.deltacharlie.AppResources;
import teldera.co.uk.deltacharlie.SgCore;
import teldera.co.uk.deltacharlie.SgLog;

public class ContainerManager {
    /**
     * Backs the container's canOpenPackage function macro. It returns true only when the
     * packageName parameter is a String naming an installed package, and false for a missing,
     * non-string or unknown value.
     */
    public static class CanOpenPackageMacro implements Container.FunctionCallMacroCallback {
        private static final String TAG = "a$a";
        private Context context;

        CanOpenPackageMacro(Context context ) {
            this.context = context;
        }

        @Override
        public Object getValue( String name, Map<String, Object> parameters) {
            Object result = parameters.get( "packageName" );

            if (result != null && result instanceof String) {
                if ( SgCore.isPackageInstalled( context, (String) result ) ) return true;
            }

            return false;
        }
    }

    private static final String TAG = "a";
    /**
     * Set only when a load succeeds; runWhenReady treats a non-null holder as ready.
     */
    private ContainerHolder holder = null;
    private TagManager tagManager = null;
    /**
     * Non-null only while a load is in flight, because the result callback sets it to null before
     * running its contents.
     */
    private List<Runnable> pendingRunnables = null;

    private static ContainerManager instance;

    /**
     * A second call returns at once, so loadContainer runs only for the call that creates the
     * instance.
     */
    public static void init( Context context ) {
        if (instance != null ) return;

        instance = new ContainerManager();
        instance.loadContainer( context );
    }

    private static ContainerManager ensureInstance(Context context ) {
        if ( instance == null ) init( context);

        return instance;
    }

    public static Container getContainer( Context context ) {
        ContainerHolder holder = getHolder( context);

        return holder != null ? holder.getContainer() : null;
    }

    /**
     * The runnable runs at once when a holder exists and is queued while loading. If the load
     * ended without a holder, neither branch applies and the runnable is not run.
     */
    public static void runWhenReady(Context context, Runnable runnable ) {
        ContainerManager instance = ensureInstance( context);

        if ( instance.holder != null) {
            runnable.run();
        }
        else if (instance.pendingRunnables != null ) {
            instance.pendingRunnables.add( runnable );
        }
    }

    private void loadContainer(Context context ) {
        // Binding the load callback to the main looper makes macro registration and the queued
        // runnables run on the main thread.
        Handler handler = new Handler( Looper.getMainLooper() );
        pendingRunnables = new ArrayList<Runnable>();
        tagManager = TagManager.getInstance( context );

        PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault( context.getString( AppResources.StringResources.gtm_tag_id),
                AppResources.GtmContainerResources.gtm_default_container, handler );

        // With the 2-second limit, a load that has not produced a result reaches this callback
        // with a non-success status. It then logs the failure and still drains the queue.
        pending.setResultCallback( new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder ) {
                if (!containerHolder.getStatus().isSuccess()) {
                    SgLog.logErrorIfEnabled( context, "container load failed");
                }
                else {
                    holder = containerHolder;

                    if ( holder.getContainer() != null ) {
                        holder.getContainer().registerFunctionCallMacroCallback( "canOpenPackage", new CanOpenPackageMacro( context ) );

                        if (holder.getContainer().getContainerId() != null ) {
                            SgLog.logDebug(context,"Container loaded [" + holder.getContainer().getContainerId() + "]");
                        }

                        // getHolder returns the holder stored just above, so this listener logs
                        // the version of each later refreshed container.
                        ContainerManager.getHolder( context).setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                            @Override
                            public void onContainerAvailable(ContainerHolder containerHolder, String s) {
                                SgLog.logDebug(context,"Container refreshed. Version = " + s );
                            }
                        } );
                    }
                }

                // Run everything queued while the container was loading
                List<Runnable> list = pendingRunnables;
                // The field is nulled before the loop runs. A runnable that calls runWhenReady
                // during the loop then runs at once or is dropped, and never adds to the list
                // being iterated.
                pendingRunnables = null;

                for ( Runnable runnable : list ) {
                    runnable.run();
                }
            }
        }, 2L, TimeUnit.SECONDS );
    }

    public static String getString( Context context, String key ) {
        return getString( getContainer(context), key);
    }

    public static String getString( Container container, String key ) {
        return container != null ? container.getString( key ) : null;
    }

    private static ContainerHolder getHolder( Context context ) {
        return ensureInstance( context).holder;
    }
}
