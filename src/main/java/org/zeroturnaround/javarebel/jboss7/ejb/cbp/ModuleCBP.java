/*
 * Patches the JBoss Modules Module class to implement JrModule, adding a throttled
 * refreshClassLoaderMetadata that recalculates the module class loader and then relinks the
 * module. On JBoss 7.1 it relinks through a generated jrReLink, and otherwise it calls the
 * existing relink(). The generated code shares two added fields: CHECK_INTERVAL, read once from
 * the configuration, and lastScan, the time of the last refresh. jrGetClassloaderLoadedClasses
 * casts the module's class loader to JrConcurrentClassLoader, the interface added by
 * ConcurrentClassLoaderCBP.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.contracts.JrModule;

public class ModuleCBP extends JavassistClassBytecodeProcessor {
  /**
   * Holds Java source text rather than a logger. It is spliced into generated code, where each use
   * calls LoggerFactory.getLogger("JBoss7-EJB").
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);

    cp.importPackage("org.jboss.modules");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(JrModule.class.getName()));

    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // Starts at zero, so the first refresh always runs when the plugin flag is on.
    ctClass.addField(CtField.make("private volatile long lastScan;", ctClass));
    boolean isJboss71 = JBoss7VersionUtil.isJboss71(cp);
    if (isJboss71) {
      LoggerFactory.getLogger("JBoss7-EJB").debug("Looks like JBoss7.1.x");

      // Rebuilds the import and export path maps from the linkage's source dependencies. It then
      // swaps in a LINKED linkage under the module's own monitor and calls notifyAll, waking any
      // threads waiting on that monitor.
      ctClass.addMethod(CtMethod.make("public void jrReLink() throws Exception {" +
          "  final HashMap importsMap = new HashMap();" +
          "  final HashMap exportsMap = new HashMap();" +
          "  final Set visited = new FastCopyHashSet(16);" +
          "  final FastCopyHashSet filterStack = new FastCopyHashSet(8);" +
          "  final FastCopyHashSet classFilterStack = EMPTY_CLASS_FILTERS;" +
          "  final FastCopyHashSet resourceFilterStack = EMPTY_PATH_FILTERS;" +
          "  final Dependency[] dependencies = linkage.getSourceList();" +
          "  addPaths(dependencies, importsMap, filterStack, classFilterStack, resourceFilterStack, visited);" +
          "  addExportedPaths(dependencies, exportsMap, filterStack, classFilterStack, resourceFilterStack, visited);" +
          "  synchronized (this) {" +
          "    this.linkage = new Linkage(dependencies, Linkage.State.LINKED, importsMap, exportsMap);" +
          "    notifyAll();" +
          "  }" +
          "}", ctClass));
    }

    // Returns early if EJB_ADD_NEW_PACKAGES is off or the interval has not passed. For example,
    // with CHECK_INTERVAL 2000 and lastScan 10000, a call at 11500 returns and a call at 12000
    // proceeds. Errors are only logged, and lastScan is updated even after a failure, so a failed
    // relink waits a full interval before the next attempt. The stopwatch is null-checked before
    // stop.
    ctClass.addMethod(CtMethod.make("public void refreshClassLoaderMetadata() {" +
        "  if (!" + Jboss7Plugin.class.getName() + ".EJB_ADD_NEW_PACKAGES || lastScan + CHECK_INTERVAL > System.currentTimeMillis()) {" +
        "    return;" +
        "  }" +
        "  StopWatch sw = " + LOG + ".createStopWatch(\"Jboss7Ejb.refreshModuleMetadata\");" +
        "  try{" +
        "    " + LOG + ".trace(\"refreshing module '{}' metadata\", this);" +
        "    moduleClassLoader.recalculate();" +
        "    " + (isJboss71 ? "jrReLink();" : "relink();") +
        "  } catch (Exception e) {" +
        "    " + LOG + ".error(\"can't relink: \" + this, e); " +
        "  } finally {" +
        "    if (sw != null)" +
        "      sw.stop();" +
        "  }" +
        "  lastScan = System.currentTimeMillis();" +
        "  " + LOG + ".trace(\"refreshing module '{}' metadata done\", this);" +
        "}", ctClass));

    // jrGetClassloaderLoadedClasses
    ctClass.addMethod(CtMethod.make("public Set jrGetClassloaderLoadedClasses() {" +
        "  JrConcurrentClassLoader cl = (JrConcurrentClassLoader) getClassLoader();" +
        "  return cl.jrGetLoadedClasses();" +
    "}", ctClass));
  }
}
