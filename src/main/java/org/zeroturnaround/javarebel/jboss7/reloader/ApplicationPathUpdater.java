/*
 * Keeps a RESTEasy servlet's mapping prefix in step with the @ApplicationPath value of a JAX-RS
 * Application class while that class is reloaded. create finds the Application class name in the
 * web metadata's context params, loads the class and records its normalized annotated prefix. The
 * constructor then registers a listener that marks the updater dirty on class events. Each
 * updateApplicationPath call checks for reloads; when the updater is dirty and the prefix differs,
 * it rewrites the context param and re-adds the matching servlet child to the container's mapper
 * under the new pattern, all through reflection.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;

/**
 * This class provides support for dynamic @ApplicationPath("something") or @ApplicationPath("/something") to
 * resteasy.servlet.mapping.prefix mapping.
 */
public class ApplicationPathUpdater {

  private static final String APPLICATION_KEY = "javax.ws.rs.Application";

  private static final String PREFIX_KEY = "resteasy.servlet.mapping.prefix";

  private static final String APPLICATION_PATH_CLASS = "javax.ws.rs.ApplicationPath";

  private static final Logger log = LoggerFactory.getLogger("JBoss-RestEasy");

  /**
   * A class event only sets the dirty flag, and the real work waits for the next
   * updateApplicationPath call.
   */
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter() {
    @Override
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      dirty = true;
    }
  };

  private final Class<?> application;

  private final Object standardContext;

  private final String servletName;

  /**
   * This is the last annotated prefix seen, always starting with "/". It is compared against both
   * the new annotation value and the context param.
   */
  private String prefix;

  /**
   * It is volatile so that a write by the listener is seen by the thread calling
   * updateApplicationPath.
   */
  private volatile boolean dirty = false;

  public ApplicationPathUpdater(Object standardContext, Class<?> application, String prefix) {
    this.standardContext = standardContext;
    this.application = application;
    this.servletName = application.getName();
    this.prefix = prefix;

    ReloaderFactory.getInstance().addClassReloadListener(application, cel.weak);
  }

  public void updateApplicationPath() {
    // Reloading the hierarchy first lets any pending change fire the listener and set dirty before
    // the check below.
    ReloaderUtil.checkAndReloadHierarchy(application);
    if (!dirty) {
      return;
    }
    // The flag is cleared before the work, so a failure below is only logged and not retried until
    // the next class event.
    dirty = false;

    try {
      String prefix = getPrefix(getAnnotatedPath(application));
      if (prefix == null || this.prefix.equals(prefix)) {
        return; // nothing changed, or no @ApplicationPath left to follow
      }
      log.info("@ApplicationPath on {} changed from {} to {}", application, this.prefix, prefix);
      Object applicationContext = getField(standardContext, "context");
      @SuppressWarnings("unchecked")
      Map<String, String> parameters = (Map<String, String>) getField(applicationContext, "parameters");
      if (!this.prefix.equals(parameters.get(PREFIX_KEY))) {
        // the context param does not hold the previous annotated prefix, so it is left untouched
        this.prefix = prefix;
        log.info("Prefix from ApplicationContext is {}", parameters.get(PREFIX_KEY));
        return;
      }
      this.prefix = prefix;
      parameters.put(PREFIX_KEY, prefix);
      // These calls walk from the context through its parent and that parent's parent, then
      // through the service, to reach the mapper.
      Object standardContextParent = get(standardContext, "getParent");
      Object standardEngine = get(standardContextParent, "getParent");
      Object standardService = get(standardEngine, "getService");
      Object mapper = get(standardService, "getMapper");

      // find the current servlet child
      Object[] children = (Object[]) get(standardContext, "findChildren");
      for (Object child : children) {
        String childName = (String) get(child, "getName");
        // Only the child named after the application class is remapped.
        if (servletName.equals(childName)) {
          // add the servlet with the new pattern
          String parentName = (String) get(standardContextParent, "getName");
          String contextName = (String) get(standardContext, "getName");
          Method m = mapper.getClass().getMethod("addWrapper", String.class, String.class, String.class, Object.class, boolean.class);
          // sets the mapping
          m.invoke(mapper, parentName, contextName, getPattern(prefix), child, false);
          log.info("re-added " + parentName + " " + contextName + " " + childName + " with pattern " + getPattern(prefix));
        }
      }
      // This runs once after the loop, even when no child matched.
      ServletAddingUtil.servletAdded();
    } catch (Exception e) {
      log.error("Resteasy update failed: " + e, e);
    }
  }

  /**
   * Creates an <code>ApplicationPathUpdater</code> if there is a <code>ApplicationPath</code> annotation on the
   * application class.
   */
  public static ApplicationPathUpdater create(Object standardContext, Object jBossWebMetaData) {
    StopWatch sw = log.createStopWatch("RestApplicationPath");

    try {
      Class<?> app = loadJaxrsApplication(jBossWebMetaData);
      if (app == null) {
        return null;
      }
      // we need the prefix first time so we could check if it's changed from the ApplicationPath annotated value
      String prefix = getPrefix(getAnnotatedPath(app));
      if (prefix == null) {
        return null;
      }
      return new ApplicationPathUpdater(standardContext, app, prefix);
    } catch (Exception e) {
      // A failure is logged and ends in null, the same as when no annotation is present.
      log.info(e.getMessage(), e);
    } finally {
      sw.stop();
    }
    return null;
  }

  /**
   * Loads the application class named by the javax.ws.rs.Application context param.
   */
  private static Class<?> loadJaxrsApplication(Object jBossWebMetaData) throws Exception {
    // A null list means no context params, so there is no application to follow.
    List<?> contextParams = (List<?>) get(jBossWebMetaData, "getContextParams");
    if (contextParams == null) {
      return null;
    }
    String className = null;
    for (Object paramValueMetaData : contextParams) {
      // If the param appears more than once, the last value wins.
      if (APPLICATION_KEY.equals(get(paramValueMetaData, "getParamName"))) {
        className = (String) get(paramValueMetaData, "getParamValue");
      }
    }
    if (className == null) {
      return null;
    }
    log.trace("Found rest class to proceed {}", className);
    // The context class loader must be able to see the application class, or loadClass throws and
    // create returns null.
    return Thread.currentThread().getContextClassLoader().loadClass(className);
  }

  private static Object get(Object target, String method) throws Exception {
    // Only public no-argument methods are found; a missing one throws and aborts the caller's try
    // block.
    Method m = target.getClass().getMethod(method);
    return m.invoke(target);
  }

  private static Object getField(Object target, String field) throws Exception {
    // getDeclaredField sees only fields declared on the runtime class itself, not inherited ones.
    Field f = target.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(target);
  }

  private static String getPrefix(String path) throws UnsupportedEncodingException {
    if (path == null) {
      return null;
    }
    // For example, " my%20api " is trimmed, decoded to "my api" and returned as "/my api";
    // URLDecoder also turns "+" into a space.
    String pathValue = URLDecoder.decode(path.trim(), "UTF-8");
    return pathValue.startsWith("/") ? pathValue : "/" + pathValue;
  }

  private static String getPattern(String path) {
    return path.endsWith("/") ? (path + "*") : (path + "/*");
  }

  private static String getAnnotatedPath(Class<?> application) throws Exception {
    for (Annotation annotation : application.getAnnotations()) {
      // The annotation is matched by type name, so it is found whichever class loader defined it,
      // and value() is read reflectively.
      if (annotation.annotationType().getName().equals(APPLICATION_PATH_CLASS)) {
        return (String) annotation.annotationType().getMethod("value").invoke(annotation);
      }
    }
    return null;
  }
}
