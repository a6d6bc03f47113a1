/*
 * Patches the deploy and handleDeployment methods so that each indexResourceRoot call inside them
 * first hands deploymentUnit to the resource root being indexed. The root is cast to
 * JrDeploymentUnitHolder, which ResourceRootCBP adds to ResourceRoot.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

/**
 * CBP for class 'org.jboss.as.ee.structure.DeploymentStructureDescriptorParser'. 
 */ 
public class DeploymentStructureDescriptorParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Runs before patching so the pool can resolve the unqualified JrDeploymentUnitHolder in the
    // injected source.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    
   // getDeclaredMethod throws NotFoundException if either method is absent, and process does not
   // catch it.
   patch(ctClass.getDeclaredMethod("deploy"));
   patch(ctClass.getDeclaredMethod("handleDeployment"));
  }

  private void patch(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m)  throws CannotCompileException {
        if ("indexResourceRoot".equals(m.getMethodName())) {
          // $1 is the root passed to indexResourceRoot. The setter runs before $proceed, so the
          // unit is set before indexing, and $_ keeps the original return value.
          m.replace("((JrDeploymentUnitHolder) $1).setDeploymentUnit(deploymentUnit);$_ = $proceed($$);");
        }
      }
    });
  }
}
