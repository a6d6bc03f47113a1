/*
 * Request listener that answers requests with 404 while a shared counter is positive. Callers
 * bracket a busy period with enable() and disable(). The single listener instance is registered on
 * the first enable() and is never removed afterwards.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class StartupRequestListener implements RequestListener {
    private static final RequestListener instance = new StartupRequestListener();
    /**
     * Guarded by the class lock in enable(); it ensures the listener is added only once.
     */
    private static boolean registered;
    /**
     * Volatile so that request threads read the latest count without taking the lock that enable()
     * and disable() hold.
     */
    private static volatile int useCount = 0;

    /**
     * While {@link #useCount} is positive, all incoming requests are answered with status code 404.
     * The count is changed through {@link #enable()} and {@link #disable()}.
     */
    public static synchronized void enable() {
        if (!registered) {
            RequestIntegrationFactory.getInstance().addRequestListener(instance);
            registered = true;
        }
        useCount++;
    }

    /**
     * Calls must pair with enable(). Extra calls push the count below zero, and requests then pass
     * until enough enable() calls raise it above zero again.
     */
    public static synchronized void disable() {
        useCount--;
    }

    @Override
    public boolean rawRequest(Object context, Object request, Object response)
            throws Exception {
        // Only responses that are RebelHttpServletResponse can be rejected. Any other response
        // returns false, and the request proceeds even while the count is positive.
        if (useCount > 0 && response instanceof RebelHttpServletResponse) {
            ((RebelHttpServletResponse) response).sendError(404);
            return true;
        }
        return false;
    }

    @Override
    public void beforeRequest() throws Exception {
    }

    @Override
    public void requestFinally() throws Exception {
    }

    @Override
    public int priority() {
        // The highest possible priority, so this check is meant to come before every other
        // listener.
        return Integer.MAX_VALUE;
    }
}
