/*
 * Part of the stand-in for the class-reloading agent (see README): a class loader over the plug-in and
 * a server's module jars that applies the processors registered with IntegrationWithImplicitImport as
 * classes load, as the agent does. The SDK stand-in and the test tools come from the parent loader.
 */
package starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

public class PatchingClassLoader extends URLClassLoader {
  static {
    registerAsParallelCapable();
  }

  private static final String[] PARENT_FIRST = {
      "java.", "sun.", "jdk.", "org.zeroturnaround.bundled.", "starter.", "org.junit.", "junit.", "org.hamcrest."
  };

  private final Map<String, Throwable> failures = Collections.synchronizedMap(new LinkedHashMap<String, Throwable>());

  public PatchingClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  /** The plug-in's classes (folders or jars) first, then every jar under the server home's modules. */
  public static PatchingClassLoader forServer(List<File> pluginPaths, File serverHome) throws IOException {
    List<URL> urls = new ArrayList<URL>();
    for (File f : pluginPaths) {
      urls.add(f.toURI().toURL());
    }
    List<File> jars = new ArrayList<File>();
    collectJars(new File(serverHome, "modules"), jars);
    Collections.sort(jars);
    jars.add(0, new File(serverHome, "jboss-modules.jar"));
    for (File f : jars) {
      if (f.isFile()) {
        urls.add(f.toURI().toURL());
      }
    }
    return new PatchingClassLoader(urls.toArray(new URL[0]), PatchingClassLoader.class.getClassLoader());
  }

  private static void collectJars(File dir, List<File> out) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        collectJars(f, out);
      }
      else if (f.getName().endsWith(".jar")) {
        out.add(f);
      }
    }
  }

  /** Processor failures by class name: the class was defined unpatched, as the agent does. */
  public Map<String, Throwable> getFailures() {
    return failures;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        c = loadParentFirst(name);
      }
      if (c == null) {
        try {
          c = findClass(name);
        }
        catch (ClassNotFoundException e) {
          c = getParent().loadClass(name);
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  /** Own resources first, so that a processor's ClassPool sees the bytes this loader defines. */
  @Override
  public URL getResource(String name) {
    URL url = isParentFirst(name.replace('/', '.')) ? null : findResource(name);
    return url != null ? url : super.getResource(name);
  }

  private static boolean isParentFirst(String name) {
    boolean sdk = name.startsWith("org.zeroturnaround.javarebel.") && !name.startsWith("org.zeroturnaround.javarebel.jboss7.");
    for (String prefix : PARENT_FIRST) {
      sdk |= name.startsWith(prefix);
    }
    return sdk;
  }

  private Class<?> loadParentFirst(String name) {
    boolean sdk = isParentFirst(name);
    try {
      return sdk ? getParent().loadClass(name) : ClassLoader.getSystemClassLoader().getParent().loadClass(name);
    }
    catch (ClassNotFoundException e) {
      return null;
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null) {
      throw new ClassNotFoundException(name);
    }
    byte[] bytes;
    try {
      bytes = read(url);
    }
    catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
    if (!IntegrationWithImplicitImport.getProcessors(name).isEmpty()) {
      try {
        bytes = IntegrationWithImplicitImport.applyProcessors(this, name, bytes);
      }
      catch (Throwable t) {
        failures.put(name, t);
      }
    }
    return defineClass(name, bytes, 0, bytes.length);
  }

  private static byte[] read(URL url) throws IOException {
    InputStream in = url.openStream();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    }
    finally {
      in.close();
    }
  }
}
