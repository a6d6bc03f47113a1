/*
 * Adds a volatile __isReloaded flag and the methods cleanup and setReloaded, and changes stop so
 * that an IllegalStateException from getValue is tolerated once setReloaded has been called.
 * Constructors that call super keep the map passed to unmodifiableMap as it is, instead of
 * wrapping it. remove calls inside stop are skipped when their receiver is null.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ModuleDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // The flag starts false, and only setReloaded sets it. volatile lets a stop running on another
    // thread see that change.
    ctClass.addField(CtField.make("private volatile boolean __isReloaded = false;", ctClass));
    
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super are edited. A constructor that delegates with this(...)
      // still reaches one of them.
      if (constructor.callsSuper()) {
        constructor.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("unmodifiableMap".equals(m.getMethodName())) {
              // $1 is the map given to unmodifiableMap. Returning it directly means the stored map
              // stays mutable.
              m.replace("$_ = $1;");
            }
          }
        });
      }
    }
    
    // Calls uninject on deploymentRepository, which the processed class must declare for this
    // source to compile.
    ctClass.addMethod(CtMethod.make("" +
    		"public void cleanup() {" +
    		"  deploymentRepository.uninject();" +
    		"}", ctClass));
    
    ctClass.addMethod(CtMethod.make("" +
        "public void setReloaded() {" +
        "  __isReloaded = true;" +
        "}", ctClass));

    CtMethod stopMethod = ctClass.getDeclaredMethod("stop");
    stopMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getValue".equals(m.getMethodName())) {
          // If getValue throws IllegalStateException and the flag is unset, getValue is called
          // again, so a repeat failure propagates. If the flag is set, the result becomes null.
          m.replace("try {" +
          		  "  $_ = $proceed($$);" +
          		  "} catch (java.lang.IllegalStateException e) {" +
          		  "  if (__isReloaded) {" +
          		  "    $_ = null;" +
          		  "  } else {" +
          		  "    $_ = $proceed($$);" +
          		  "  }" +
          		  "}");
        } else if ("remove".equals(m.getMethodName())) {
          // With a null receiver the remove call is not made, and the result keeps its default
          // value.
          m.replace("if ($0 != null) " +
          		" $_ = $proceed($$);");
        }
      }
    });
  }
}
