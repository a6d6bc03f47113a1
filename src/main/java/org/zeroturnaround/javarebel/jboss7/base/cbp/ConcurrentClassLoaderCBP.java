/*
 * Instruments the JBoss Modules concurrent class loader with Javassist so that it records which
 * reloadable classes it has defined. The code runs after both overloads of loadClass and
 * loadExportedClass. jrGetLoadedClasses returns a snapshot of those classes. On Java 9 or newer,
 * definePackage is also changed to fall back to the already defined package when the inner
 * definePackage call throws IllegalArgumentException.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrConcurrentClassLoader;

public class ConcurrentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // getDeclaredMethod throws NotFoundException if any of the four overloads is missing, which
    // ends processing before anything is added.
    CtMethod loadClass1 = ctClass.getDeclaredMethod("loadClass", new CtClass[] { cp.getCtClass(String.class.getName()) });
    CtMethod loadClass2 = ctClass.getDeclaredMethod("loadClass", new CtClass[] {
        cp.getCtClass(String.class.getName()),
        cp.getCtClass(boolean.class.getName())
      }
    );
    CtMethod loadExportedClass1 = ctClass.getDeclaredMethod("loadExportedClass", new CtClass[] { cp.getCtClass(String.class.getName()) });
    CtMethod loadExportedClass2 = ctClass.getDeclaredMethod("loadExportedClass", new CtClass[] {
        cp.getCtClass(String.class.getName()), 
        cp.getCtClass(boolean.class.getName())
      }
    );

    ctClass.addInterface(cp.getCtClass(JrConcurrentClassLoader.class.getName()));

    // The reloader is looked up once per loader class and used in every recorded load.
    ctClass.addField(CtField.make("private static final Reloader reloader = ReloaderFactory.getInstance();", ctClass));
    // Each loader keeps its own reloadable classes; the set of classes already tested is static, so
    // it is shared by every loader of this class. Iterating a synchronizedSet needs its lock, hence
    // the locked copy in jrGetLoadedClasses.
    ctClass.addField(CtField.make("private final Set _reloadableClasses = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));
    ctClass.addField(CtField.make("private static final Set _seenClasses = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));
    // The copy is made while holding the set's lock, so callers can iterate the returned HashSet
    // without locking. The snapshot holds the classes strongly.
    ctClass.addMethod(CtNewMethod.make(
      "public Set jrGetLoadedClasses() {"
    + "  synchronized (_reloadableClasses) {"
    + "    return new HashSet(_reloadableClasses);"
    + "  }"
    + "}",
      ctClass
    ));

    recordClass(loadClass1);
    recordClass(loadClass2);
    recordClass(loadExportedClass1);
    recordClass(loadExportedClass2);

    // JavassistUtil.getDeclaredMethod yields null when no eight-argument definePackage exists, and
    // then nothing is changed.
    if (EnvironmentUtil.hasJava9()) {
      CtMethod definePackage = JavassistUtil.getDeclaredMethod(ctClass,
          "definePackage", 
          new Class[] {String.class, String.class, String.class, String.class, String.class, String.class, String.class, URL.class}
        );
      if (definePackage != null) {
        definePackage.instrument(new JavassistUtil.MethodCallReplaceEditor("definePackage",
          "try { "
        + "  $_ = $proceed($$);"
        + "}"
        + "catch (IllegalArgumentException e) {"
        + "  $_ = getDefinedPackage($1);"
        + "  if ($_ == null) throw e;"
        + "}"));
      }
    }
  }

  /**
   * Inserted after the method body, so $_ is the returned class and $1 the requested name. Names
   * starting with any Module system path return at once. Then, in order, the class must be defined
   * by this loader, must not be in _seenClasses yet, and must be reloadable. Because add returns
   * false for a repeat, isReloadableClass is asked at most once per class, even if the class comes
   * back through both loadClass and loadExportedClass.
   */
  private void recordClass(CtMethod method) throws CannotCompileException {
    method.insertAfter(new StringBuilder()
      .append("if ($_ != null) {")
      .append("  for (int i = 0; i < org.jboss.modules.Module#systemPaths.length; i++) {")
      .append("    if ($1.startsWith(org.jboss.modules.Module#systemPaths[i])) {")
      .append("      return $_;")
      .append("    }")
      .append("  }")
      .append("  if ($_.getClassLoader() == $0")
      .append("      && _seenClasses.add($_)")
      .append("      && reloader.isReloadableClass($_)")
      .append(") {")
      .append("    synchronized (_reloadableClasses) {")
      .append("      _reloadableClasses.add($_);")
      .append("    }")
      .append("  }")
      .append("}")
      .toString()
    );
  }

  /**
   * Only the Java 9 check changes the generated code, so it is the sole cache key.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(
        EnvironmentUtil.hasJava9());
  }
}
