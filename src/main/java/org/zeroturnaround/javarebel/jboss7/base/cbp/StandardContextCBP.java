/*
 * Patches the Catalina StandardContext class so it implements JrStandardContext. It adds
 * jrStartAddedFilters, which builds and starts filters that are named in filterDefs and puts them
 * into filterConfigs. When FilterDef is not in the pool, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrStandardContext;

public class StandardContextCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * This is source text, not a logger. It is spliced into the generated method so the logger is
   * looked up at runtime inside the patched class.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.catalina.deploy");
    cp.importPackage("org.apache.catalina.core");

    // if the library does not exist, we don't do any processing
    if (cp.getOrNull("org.apache.catalina.deploy.FilterDef") == null) {
      return;
    }

    ctClass.addInterface(cp.get(JrStandardContext.class.getName()));

    // For each name, getFilter() creates and initializes the filter before its config is stored.
    // One try covers the whole loop, so the first failure logs a warning and skips the remaining
    // names.
    ctClass.addMethod(
      CtMethod.make(
        "public void jrStartAddedFilters(List addedFilterNames) {" +
          "  try {" +
          "    for (Iterator it = addedFilterNames.iterator(); it.hasNext(); ) {" +
          "      String name = (String) it.next();" +
          "      ApplicationFilterConfig filterConfig = new ApplicationFilterConfig(this, (FilterDef) filterDefs.get(name));" +
          "      filterConfig.getFilter();" +
          "      filterConfigs.put(name, filterConfig);" +
          "    }" +
          "  }" +
          "  catch (Exception e) {" +
          "  " +
          LOG + ".warn(\"Failed to start added filter(s)\", e);" +
          "  }" +
          "}",
        ctClass)
    );
  }

  /**
   * Both outcomes, patched and unchanged, are cached separately according to whether FilterDef
   * exists.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
      // the patch depends on whether `FilterDef` is available
      "org.apache.catalina.deploy.FilterDef" });
  }
}
