/*
 * Patches the manifest class path processor so that, inside createResourceRoot(DeploymentUnit,
 * VirtualFile), each indexResourceRoot call first stores deploymentUnit on the resource root being
 * indexed. This is the same hook DeploymentStructureDescriptorParserCBP adds. If no method matches
 * that descriptor, the class loads unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

/**
 * CBP for class 'org.jboss.as.server.deployment.ManifestClassPathProcessor'. 
 */ 
public class ManifestClassPathProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    
    // Only NotFoundException from the lookup is swallowed. A CannotCompileException from the
    // injected code still propagates out of process.
    try {
      patchJBoss7(cp, ctClass);
    } catch (NotFoundException e) {
      // no createResourceRoot with the expected signature; leave the class unpatched
    }
  }

  private void patchJBoss7(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Pass the deployment unit to the resource root before it gets indexed
    CtMethod createResourceRoot = JavassistUtil.getDeclaredMethodByDescriptor(ctClass,
        "createResourceRoot", "(Lorg/jboss/as/server/deployment/DeploymentUnit;Lorg/jboss/vfs/VirtualFile;)");
    createResourceRoot.instrument(
        new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("indexResourceRoot".equals(m.getMethodName())) {
                  // $1 is the root passed to indexResourceRoot, cast to the holder interface that
                  // ResourceRootCBP adds. The setter runs before $proceed, and $_ keeps the
                  // original return value.
                  m.replace("((JrDeploymentUnitHolder) $1).setDeploymentUnit(deploymentUnit);$_ = $proceed($$);");
                }
            }
        }
    );
  }
}
