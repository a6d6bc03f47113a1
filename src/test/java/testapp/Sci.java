/*
 * An initializer that does nothing at startup and, on each re-run, appends the sorted names of the
 * classes it gets and the context path to the shared RERUNS list.
 */
package testapp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;
import javax.servlet.http.HttpServlet;

import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

/** A framework's initializer that the agent can run again: records each re-run. */
@HandlesTypes(HttpServlet.class)
public class Sci implements ServletContainerInitializer, RebelServletContainerInitializer {
  /**
   * Static and shared by all instances; it fills only through onReload, since onStartup records
   * nothing.
   */
  public static final List<String> RERUNS = new ArrayList<String>();

  public void onStartup(Set<Class<?>> classes, ServletContext context) {
  }

  public void onReload(Set<Class<?>> classes, RebelServletContext context) {
    // A TreeSet sorts the names, so the entry does not depend on the iteration order of the set
    // passed in.
    Set<String> names = new TreeSet<String>();
    for (Class<?> c : classes) {
      names.add(c.getName());
    }
    // Gives for example "[testapp.Greeting, testapp.Hi] /app"; the cast requires the context to be
    // a ServletContext too, or it throws ClassCastException.
    RERUNS.add(names + " " + ((ServletContext) context).getContextPath());
  }
}
