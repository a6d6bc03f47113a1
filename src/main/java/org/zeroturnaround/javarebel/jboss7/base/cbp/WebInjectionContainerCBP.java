package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.Jboss7Util;

/**
 * Pairs with JsfInjectionProviderCBP and reads the monitor key that class sets.
 */
public class WebInjectionContainerCBP extends JavassistClassBytecodeProcessor {


  /**
   * Add the call to PostConstruct after newInstance(Object). It only happens
   * while invokePostConstruct is running for the instance and no component
   * instantiator is registered for its class.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    // The same __instr guard adds the check only once per class.
    try {
      // we only want to modify it once, or not at all
      ctClass.getField("__instr");
      return;
    } catch (NotFoundException e) {

      ctClass.addField(CtField.make("private Object __instr;", ctClass));
    }

    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
    cp
        .importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");

    // The key must be built exactly as in JsfInjectionProviderCBP, or isActive never matches.
    // Without the asFinally flag, the inserted check runs only when newInstance returns normally,
    // not when it throws.
    CtMethod m =
        ctClass.getDeclaredMethod("newInstance", new CtClass[] { cp
            .get(Object.class.getName()) });

    // Only when invokePostConstruct is active for this instance
    m
        .insertAfter("if (MonitorUtil.isActive(" + "\""
            + JsfInjectionProviderCBP.POSTCONSTRUCT_KEY + "\""
            + " + MiscUtil.identityToString($1)"
            + ")"
            + " && webComponentInstantiatorMap.get($1.getClass().getName()) == null) {  " + Jboss7Util.class.getName()
            + ".callPostConstruct($1);" + "}");

  }

}
