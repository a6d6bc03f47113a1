/*
 * Adds a jrRemove helper to the in-memory naming store and makes bind call it just before its
 * accept call. The helper detaches any existing child of root that has the same last name
 * component. If that removal leaves root with no children and root has a parent, root itself is
 * detached from its parent as well.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Removes a previously registered binding from InMemoryNamingStore before binding again
 */
public class InMemoryNamingStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * Logger lookup kept as source text and spliced into generated code, which cannot use this
   * class's fields.
   */
  private static final String LOG_EJB = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the generated method use NamingUtils without qualification.
    cp.importPackage("org.jboss.as.naming");
    cp.importPackage("org.jboss.as.naming.util");
    
    // remove previously registered component
    ctClass.addMethod(CtMethod.make(
      "public void jrRemove(javax.naming.Name sName) {" + 
      "  " + LOG_EJB + ".trace(\"JR-3816 : removing previosly registered component {}\", sName);" + 
      "  String childName = NamingUtils.getLastComponent(sName);" +
      "  org.jboss.as.naming.InMemoryNamingStore.TreeNode old = childrenUpdater.remove(root, childName);" + 
      // also remove the node when it becomes empty
      "  if (old != null && root.parentNode != null && root.children.isEmpty()) {" +
      "      childrenUpdater.remove(root.parentNode, root.name);" + 
      "  }" + 
      "}", ctClass));
    
    // Only the bind(Name, Object, Class) overload is instrumented; getDeclaredMethod fails if no
    // method with that signature is declared.
    CtMethod bind = ctClass.getDeclaredMethod("bind", new CtClass[] { 
        cp.get("javax.naming.Name"), 
        cp.get(Object.class.getName()),
        cp.get(Class.class.getName()) 
    });
    
    // remove the previous binding before registering
    bind.instrument(new ExprEditor() {
      @Override
      public void edit( MethodCall m) throws CannotCompileException {
        if ("accept".equals(m.getMethodName())) {
          // jrRemove runs first, and then the original accept call proceeds with its own arguments
          // and result.
          m.replace("jrRemove(name);$_ = $proceed($$);");
        }
      }
    });
  }
}
