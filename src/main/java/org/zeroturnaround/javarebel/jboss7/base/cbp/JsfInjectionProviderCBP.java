package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Marks, through MonitorUtil, that JsfInjectionProvider.invokePostConstruct is
 * running for a given instance, so that WebInjectionContainerCBP can tell when
 * the PostConstruct method should be invoked.
 */
public class JsfInjectionProviderCBP extends JavassistClassBytecodeProcessor {


  // Monitor key marking that invokePostConstruct is running
  public static final String POSTCONSTRUCT_KEY =
      "JsfInjectionProvider.invokePostConstruct";


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    // The __instr field marks a class already processed, so a second pass returns here and enter
    // and exit are not injected twice.
    try {
      // we only want to modify it once, or not at all
      ctClass.getField("__instr");
      return;
    } catch (NotFoundException e) {

      ctClass.addField(CtField.make("private Object __instr;", ctClass));
    }

    // Imported so the injected source can use the short class names.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp
        .importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");

    // $1 is the instance argument, so each instance gets its own monitor key.
    CtMethod m = ctClass.getDeclaredMethod("invokePostConstruct");

    // Store that we're running this until we exit
    m.insertBefore("MonitorUtil.enter(" + "\"" + POSTCONSTRUCT_KEY
        + "\"" + " + MiscUtil.identityToString($1)" + ");");

    // true runs this as a finally block, so exit still happens when the method throws.
    m.insertAfter("MonitorUtil.exit(" + "\"" + POSTCONSTRUCT_KEY
        + "\"" + " + MiscUtil.identityToString($1)" + ");", true);
  }
}
