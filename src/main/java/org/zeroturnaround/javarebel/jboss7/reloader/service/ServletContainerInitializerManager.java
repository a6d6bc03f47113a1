/*
 * Collects, for each RebelServletContainerInitializer, every class ever reported for it in a
 * servlet container initializer map, and reruns those initializers on servlet contexts after a
 * change. setServletContainerInitializers keeps the given map and merges it at once.
 * setRerunNeeded raises a flag that rerunServletContainerInitializers consumes atomically, then
 * re-merges the map and calls onReload on each RebelServletContext. Keys of other types are
 * skipped.
 */
package org.zeroturnaround.javarebel.jboss7.reloader.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletContainerInitializerManager {

   private static final Logger log = LoggerFactory.getLogger("JBoss7-Service");

   /**
    * compareAndSet lets only one caller act on each raised flag; the flag is consumed even if no
    * context is a RebelServletContext.
    */
   private final AtomicBoolean needsRerun = new AtomicBoolean();

   /**
    * Kept so each rerun re-reads the current contents of the same map.
    */
   private volatile Map<?, Set<Class<?>>> originalMapReference;

   /**
    * Class sets only grow; a class stays here after it disappears from the original map.
    */
   private Map<RebelServletContainerInitializer, Set<Class<?>>> initializersWithAllClasses = new HashMap<RebelServletContainerInitializer, Set<Class<?>>>();

   public void setServletContainerInitializers(Map<?, Set<Class<?>>> servletContainerInitializers) {
      this.originalMapReference = servletContainerInitializers;
      if (servletContainerInitializers != null) {
         updateMapFromOriginalReference();
      }
   }

   public void setRerunNeeded() {
      needsRerun.set(true);
   }

   private void rerunServletContainerInitializers(RebelServletContext context) {
      for (Map.Entry<RebelServletContainerInitializer, Set<Class<?>>> entry : initializersWithAllClasses.entrySet()) {
         try {
            // An exception from one initializer is logged, so the remaining initializers and
            // contexts are still processed.
            entry.getKey().onReload(entry.getValue(), context);
         } catch (Exception ex) {
            log.error("Unable to rerun " + entry.getKey() + " on " + context + " with classes " + entry.getValue());
         }
      }
   }

   public void rerunServletContainerInitializers(Set<Object> servletContexts) {
      if (originalMapReference != null && needsRerun.compareAndSet(true, false)) {
         updateMapFromOriginalReference();
         for (Object c : servletContexts) {
            if (c instanceof RebelServletContext) {
               rerunServletContainerInitializers((RebelServletContext) c);
            }
         }
      }
   }

   private void updateMapFromOriginalReference() {
      for (Map.Entry<?, Set<Class<?>>> entry : originalMapReference.entrySet()) {
         Object keyObject = entry.getKey();
         if (keyObject instanceof RebelServletContainerInitializer) {
            final Set<Class<?>> classes = entry.getValue();
            final RebelServletContainerInitializer key = (RebelServletContainerInitializer) entry.getKey();
            Set<Class<?>> set = initializersWithAllClasses.get(key);
            if (set == null) {
               set = new HashSet<Class<?>>();
               initializersWithAllClasses.put(key, set);
            }
            set.addAll(classes);
         }
      }
   }

}
