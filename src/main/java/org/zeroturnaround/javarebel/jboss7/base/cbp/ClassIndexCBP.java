/*
 * Rewrites a class with Javassist so that each of its instances acts as a class-event listener for
 * its module class. Each constructor that calls super registers the instance, wrapped by
 * WeakUtil.weakCEL, as a hierarchy reload listener on moduleClass. The added onClassEvent sets the
 * cached classMethods to null, so the next getClassMethods call sees null and rebuilds the cache;
 * a trace line is logged when that happens.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassIndexCBP extends CacheAwareJavassistClassBytecodeProcessor{
  /**
   * LOG holds Java source text rather than a logger; it is spliced into the injected code, so each
   * injected statement calls LoggerFactory.getLogger("JBoss7-EJB") when it runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name ReloaderFactory and WeakUtil without package
    // prefixes.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // register the index as a reload listener for the module class hierarchy
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i=0; i<constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate to this(...) are skipped, because the constructor they chain to
      // calls super and already registers the instance; this keeps registration to one per
      // instance.
      if (c.callsSuper()) {       
        c.insertAfter("{" +
                          "  ReloaderFactory.getInstance().addHierarchyReloadListener(moduleClass, WeakUtil.weakCEL(this));" +
                      "}");
        
      }
    }
    
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                         "  return 0;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
                                         "  this.classMethods = null;" +
                                         "  " + LOG + ".trace(\"flush ClassIndex for '\" + clazz + \"'\");" +
                                       "}", ctClass));
    
    // insertBefore runs ahead of the original body, so the trace fires only while the cache is
    // still null: on the first call, or on the first call after a class event has cleared it.
    ctClass.getDeclaredMethod("getClassMethods")
    .insertBefore("if (classMethods == null)" +
                     "  " + LOG + ".trace(\"create ClassIndex for '\" + this.moduleClass + \"'\");");
  }
}
