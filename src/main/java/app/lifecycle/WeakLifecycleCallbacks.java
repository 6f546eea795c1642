/*
 * Wraps an ActivityLifecycleCallbacks so that registering it with an Application does not keep it
 * strongly reachable. Each of the seven event methods reads the weak reference once. If the target
 * is still alive, the method passes the event on with the same arguments. If the target has been
 * collected, the method unregisters this wrapper from the stored Application and sets the shared
 * unregistered flag so that later events skip that call.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;

import java.lang.ref.WeakReference;

// Forwards lifecycle events to weakly held callbacks and unregisters itself once they are gone.
public final class WeakLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly so that the wrapper does not keep the target alive; a cleared reference is what
     * triggers unregistering.
     */
    public final WeakReference<ActivityLifecycleCallbacks> callbacksRef;

    /**
     * Kept so that the wrapper can unregister from the Application it was built for.
     */
    public final Application application;

    /**
     * Set only after unregisterActivityLifecycleCallbacks returns, so if that call throws, the
     * next event tries again.
     */
    public boolean unregistered = false;

    /**
     * The constructor does not register anything; the wrapper must also be registered with this
     * same Application before it sees any events.
     */
    public WeakLifecycleCallbacks(Application application, ActivityLifecycleCallbacks callbacks) {
        callbacksRef = new WeakReference<>(callbacks);
        this.application = application;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Any Exception from the target callback or from unregistering is caught and discarded;
        // Errors still propagate.
        try {
            // Read once into a local so the referent cannot be cleared between the null check and
            // the call.
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivityCreated(activity, savedInstanceState);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Same steps as onActivityCreated: pass the event on while the target lives, otherwise
        // unregister once.
        try {
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivityDestroyed(activity);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        try {
            // If the target was collected before this pause, this is the event that unregisters,
            // and later events find the flag true.
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivityPaused(activity);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        try {
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivityResumed(activity);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            // outState is passed through unchanged, so any state the target writes into it is
            // saved.
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivitySaveInstanceState(activity, outState);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        try {
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivityStarted(activity);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // Same pattern as the other events: pass the event on, or unregister once when the
        // reference is cleared.
        try {
            ActivityLifecycleCallbacks callbacks = callbacksRef.get();
            if (callbacks != null) {
                callbacks.onActivityStopped(activity);
            } else if (!unregistered) {
                application.unregisterActivityLifecycleCallbacks(this);
                unregistered = true;
            }
        } catch (Exception ignore) {
            // Ignore
        }
    }
}
