/*
 * Edits the constructor that takes a Class and a DeploymentReflectionIndex. Every
 * getDeclaredMethods call inside it is redirected to
 * JrDeploymentReflectionIndex.jrGetDeclaredMethods, passing the call's original target, when the
 * deploymentReflectionIndex field holds that type. Otherwise the original call runs unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentReflectionIndex;

public class ClassReflectionIndexCBP extends CacheAwareJavassistClassBytecodeProcessor{

	
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // The constructor is found by its exact parameter types, so a class without this signature
    // makes Javassist throw before any edit is made.
    CtConstructor c = ctClass.getDeclaredConstructor(
            cp.get(new String[] {
                Class.class.getName() , "org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex"
            })
        );
    c.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Calls are matched by method name only, so every getDeclaredMethods call in the
          // constructor is rewritten, whatever its receiver.
          if ("getDeclaredMethods".equals(m.getMethodName())) {
            // $0 is the receiver of the original call and $_ receives its result; $proceed($$)
            // re-issues the original call with its original arguments.
            m.replace("{" +
                "  if (deploymentReflectionIndex instanceof " + JrDeploymentReflectionIndex.class.getName() + ")" + 
                "    $_ = ((" + JrDeploymentReflectionIndex.class.getName() + ")deploymentReflectionIndex).jrGetDeclaredMethods($0);" +                    
                "  else" + 
                "   $_ = $proceed($$);" + 
                "}");
          }
        }
      });    
  }
}
