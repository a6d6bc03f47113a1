/*
 * The start: does the class-reloading agent's part for a server home (see README). It builds a
 * PatchingClassLoader over the plug-in and the server's module jars, creates Jboss7Plugin, calls
 * checkDependencies and preinit, then loads every registered target class and prints one line per
 * class (patched, FAILED with the processor's exception, or not in this server) and a closing count.
 * Settings are passed as -D (rebel.jboss7_plugin.reload_ejb, ...reload_security, ...boot_log,
 * rebel.enable_test_hacks).
 *
 * Usage: java -cp stubs/target/host-stubs-1.0-SNAPSHOT.jar starter.Start PLUGIN_CLASSES SERVER_HOME
 */
package starter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

public class Start {
  public static final String PLUGIN_CLASS = "org.zeroturnaround.javarebel.jboss7.Jboss7Plugin";

  /** Outcome of one start: the lines printed, by outcome. */
  public static class Report {
    public final List<String> patched = new ArrayList<String>();
    public final List<String> failed = new ArrayList<String>();
    public final List<String> absent = new ArrayList<String>();
    public boolean enabled;

    public String summary() {
      return patched.size() + " patched, " + failed.size() + " failed processors, " + absent.size() + " not in this server";
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: starter.Start PLUGIN_CLASSES SERVER_HOME");
      System.exit(2);
    }
    PatchingClassLoader loader = PatchingClassLoader.forServer(Collections.singletonList(new File(args[0])), new File(args[1]));
    Report report = run(loader);
    System.out.println(report.summary());
    System.exit(report.enabled && report.failed.isEmpty() ? 0 : 1);
  }

  /** The agent's part: create the plug-in, check, preinit, then load each registered target. */
  public static Report run(final PatchingClassLoader loader) throws Exception {
    Report report = new Report();
    IntegrationWithImplicitImport.reset();
    Plugin plugin = (Plugin) loader.loadClass(PLUGIN_CLASS).newInstance();
    report.enabled = plugin.checkDependencies(loader, resourceSource(loader));
    if (!report.enabled) {
      System.out.println("plug-in not enabled: org.jboss.modules.Main is not visible");
      return report;
    }
    plugin.preinit();
    for (String name : new ArrayList<String>(IntegrationWithImplicitImport.getRegisteredClassNames())) {
      if (loader.findResource(name.replace('.', '/') + ".class") == null) {
        report.absent.add(name);
        System.out.println("not in this server: " + name);
        continue;
      }
      Throwable error = null;
      try {
        Class.forName(name, true, loader);
      }
      catch (Throwable t) {
        error = t;
      }
      if (loader.getFailures().containsKey(name)) {
        error = loader.getFailures().get(name);
      }
      if (error == null) {
        report.patched.add(name);
        System.out.println("patched: " + name);
      }
      else {
        report.failed.add(name);
        System.out.println("FAILED: " + name + ": " + describe(error));
      }
    }
    return report;
  }

  public static ClassResourceSource resourceSource(final ClassLoader loader) {
    return new ClassResourceSource() {
      public java.net.URL getClassResource(String className) {
        return loader.getResource(className.replace('.', '/') + ".class");
      }
    };
  }

  private static String describe(Throwable t) {
    StringBuilder sb = new StringBuilder(String.valueOf(t));
    for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
      sb.append(" <- ").append(c);
    }
    return sb.toString();
  }
}
