/*
 * Adds tracing to injected values: the first constructor, setStoredValue, inject, uninject and
 * getValue each log at info level with the instance's identity string and a new RuntimeException
 * for the stack trace. The added overrides then call the superclass method with the same argument
 * and return its result.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectedValueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.msc.inject");
    // Only the first declared constructor is patched; logging runs after its body.
    ctClass.getDeclaredConstructors()[0].insertAfter("  " + LOG + ".info(\"new InjectedValue \" + MiscUtil.identityToString($0),new RuntimeException());");
    // The override keeps the superclass return value, so callers still get whatever
    // super.setStoredValue returns.
    ctClass.addMethod(CtNewMethod.make(  
        "public Value setStoredValue(Value value) {" + 
            "  " + LOG + ".info(\"setStoredValue \" + MiscUtil.identityToString($0),new RuntimeException());" +
            "  return super.setStoredValue(value);" + 
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(  
        "public void inject(Object value) throws InjectionException {" + 
            "  " + LOG + ".info(\"inject \" + MiscUtil.identityToString($0),new RuntimeException());" +           
            "  super.inject(value);" + 
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(  
        "public void uninject() {" + 
            "  " + LOG + ".info(\"uninject \" + MiscUtil.identityToString($0),new RuntimeException());" +           
            "  super.uninject();" + 
        "}", ctClass));

    // The log line calls getStoredValue before the original getValue body runs.
    ctClass.getDeclaredMethod("getValue").insertBefore("  " + LOG + ".info(\"getValue \" + getStoredValue() + \" \"+MiscUtil.identityToString($0),new RuntimeException());");
  }
  
}
