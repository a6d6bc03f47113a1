package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Passes the currently traversed class along with each JNDI binding made during class description traversal.
 */
public class ModuleJndiBindingProcessorClassDescriptionTraversalCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtClass moduleJndiBindingProcessor = cp.get("org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor");

    // Add the new method
    CtMethod addJndiBinding = moduleJndiBindingProcessor.getDeclaredMethod("addJndiBinding");
    // The copy takes the traversed class as an extra last parameter. It is added to
    // ModuleJndiBindingProcessor itself, so that class is modified here too, not only ctClass.
    CtMethod jrAddJndiBinding = CtNewMethod.copy(addJndiBinding, "__jrAddJndiBinding", moduleJndiBindingProcessor, null);
    jrAddJndiBinding.addParameter(cp.get(Class.class.getName()));
    moduleJndiBindingProcessor.addMethod(jrAddJndiBinding);

    // Redirect addJndiBinding calls in handle to the new method, adding the current class as the last argument
    CtMethod handle = ctClass.getDeclaredMethod("handle");
    handle.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addJndiBinding".equals(m.getMethodName())) {
          // this$0 is the enclosing ModuleJndiBindingProcessor instance that holds the copy.
          // currentClass must be in scope at every addJndiBinding call in handle.
          m.replace("this$0.__jrAddJndiBinding($$, currentClass);");
        }
      }
    });
  }

}
