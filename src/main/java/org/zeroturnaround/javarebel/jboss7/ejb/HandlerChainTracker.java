/*
 * Re-runs injection on the JAX-WS handlers of a CXF endpoint, found by class name and reflection
 * among a collection of attachments. On the first call for an endpoint every handler in its chain
 * is injected, and on later calls only handlers whose class the reload listener has reported since
 * their last check. Reload state lives in static maps: the class-reload listener sets per-handler
 * flags to true and each check resets them to false.
 */
package org.zeroturnaround.javarebel.jboss7.ejb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class HandlerChainTracker {

  private static final Logger log = LoggerFactory.getLogger("JAXWS");

  /**
   * Endpoints whose whole handler chain has already been injected once; checked and set while
   * holding the endpoint's own monitor.
   */
  private static final Map<Object, Boolean> injectedEndpoints = Collections.<Object, Boolean>synchronizedMap(new WeakIdentityHashMap<Object, Boolean>());

  /**
   * Per handler class, each handler seen by checkAndClearReloaded mapped to whether its class was
   * reloaded since that check; all access is synchronized on this map.
   */
  private static final Map<Class<?>, Map<Object, Boolean>> reloadedHandlers = new WeakIdentityHashMap<Class<?>, Map<Object, Boolean>>();

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListenerAdapter() {
      public void onClassEvent(int eventType, Class<?> klass) {
        // Every event type marks the class dirty, but only handlers already recorded by
        // checkAndClearReloaded can be flagged.
        markHandlersDirty(klass);
      }
    });
  }

  public static void reloadHandlerChain(Collection<Object> endpointAttachments, HandlerInjector injector) {
    Object cxfEndpoint = findEndpoint(endpointAttachments);
    if (cxfEndpoint == null) {
      return;
    }
    StopWatch sw = log.createStopWatch("HandlerChainTracker");
    try {
      List<Object> handlers = getHandlerChain(cxfEndpoint);
      // On a first call all handlers are injected here; the reloaded check that follows records
      // them with false, so they are not injected twice in one call.
      injectNewEndpoints(injector, cxfEndpoint, handlers);
      injectReloadedHandlers(injector, cxfEndpoint, handlers);
    } finally {
      sw.stop();
    }
  }

  private static void injectReloadedHandlers(HandlerInjector injector, Object cxfEndpoint, List<Object> allHandlers) {
    List<Object> reloadedHandlers = getReloadedHandlers(allHandlers);
    synchronized (cxfEndpoint) {
      injectHandlers(injector, reloadedHandlers);
    }
  }

  private static void injectNewEndpoints(HandlerInjector injector, Object cxfEndpoint, List<Object> allHandlers) {
    synchronized (cxfEndpoint) {
      if (!Boolean.TRUE.equals(injectedEndpoints.get(cxfEndpoint))) {
        injectHandlers(injector, allHandlers);
        injectedEndpoints.put(cxfEndpoint, Boolean.TRUE);
      }
    }
  }

  private static List<Object> getReloadedHandlers(List<Object> handlers) {
    ArrayList<Object> reloaded = new ArrayList<Object>(handlers.size());
    for (Object handler: handlers) {
      if (checkAndClearReloaded(handler)) {
        reloaded.add(handler);
      }
    }
    return reloaded;
  }

  private static boolean checkAndClearReloaded(Object handler) {
    synchronized (reloadedHandlers) {
      Map<Object, Boolean> reloadState = reloadedHandlers.get(handler.getClass());
      if (reloadState == null) {
        reloadState = new WeakIdentityHashMap<Object, Boolean>();
        reloadedHandlers.put(handler.getClass(), reloadState);
      }
      Boolean hasBeenReloaded = reloadState.put(handler, Boolean.FALSE);
      // A handler seen for the first time gets null back and counts as not reloaded; after
      // markHandlersDirty stores TRUE, the next check returns true and stores FALSE, so the call
      // after that skips it.
      return (hasBeenReloaded == null) ? false : hasBeenReloaded;
    }
  }

  private static void injectHandlers(HandlerInjector injector, List<Object> handlers) {
    for (Object handler: handlers) {
      // Each failure is caught and logged, so one failing handler does not stop injection of the
      // rest.
      try {
        log.infoEcho("injecting " + handler);
        injector.inject(handler);
      } catch (Throwable t) {
        log.errorEcho(t);
      }
    }
  }

  private static Object findEndpoint(Collection<Object> attachments) {
    try {
      for (Object attachment: attachments) {
        if ("org.apache.cxf.jaxws.support.JaxWsEndpointImpl".equals(attachment.getClass().getName())) {
          return attachment;
        } else if ("org.apache.cxf.jaxws.JaxWsServerFactoryBean".equals(attachment.getClass().getName())) {
          // For a server factory the endpoint is reached through getServer().getEndpoint() and is
          // accepted only if it is a JaxWsEndpointImpl.
          Object server = attachment.getClass().getMethod("getServer").invoke(attachment);
          Object cxfEndpoint = server.getClass().getMethod("getEndpoint").invoke(server);
          if ("org.apache.cxf.jaxws.support.JaxWsEndpointImpl".equals(cxfEndpoint.getClass().getName())) {
            return cxfEndpoint;
          }
        }
      }
    } catch (Exception e) {
      // ignore :( 
    }
    // No matching attachment, or any reflection failure, gives null, and reloadHandlerChain then
    // does nothing.
    return null;
  }

  private static List<Object> getHandlerChain(Object cxfEndpoint) {
    List<Object> handlerChain = null;
    try {
      Object binding = cxfEndpoint.getClass().getMethod("getJaxwsBinding").invoke(cxfEndpoint);
      handlerChain = (List<Object>) binding.getClass().getMethod("getHandlerChain").invoke(binding);
    } catch (Exception e) {
      // ignore and return an empty list
    }
    return (handlerChain != null) ? handlerChain : Collections.<Object>emptyList();
  }

  private static void markHandlersDirty(Class<?> klass) {
    synchronized  (reloadedHandlers) {
      Map<Object, Boolean> objectMap = reloadedHandlers.get(klass);
      if (objectMap != null) {
        for (Map.Entry<Object, Boolean> handlerState : objectMap.entrySet()) {
          handlerState.setValue(Boolean.TRUE);
        }
      }
    }
  }

}
