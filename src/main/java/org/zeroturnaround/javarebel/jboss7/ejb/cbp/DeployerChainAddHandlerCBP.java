/*
 * Adds code to the start of addDeploymentProcessor that mirrors every processor registration into
 * JBoss7Reloader.registerProcessor. The injected code turns the phase and priority into one order:
 * it starts from the priority and adds a power of ten per phase. For example, priority 5 in
 * POST_MODULE gives 10000005. Only a positive order is registered, so CLEANUP processors (order
 * -1) and a STRUCTURE processor with priority 0 are skipped. Phases that are not listed keep the
 * bare priority.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class DeployerChainAddHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name Phase and DeploymentUnitProcessor without
    // qualification.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.server.deployment");

    CtMethod addDeploymentProcessor = null;
    // When true, the arguments shift by one: $1 is the leading String passed to registerProcessor,
    // the phase is $2, the priority $3 and the processor $4. Otherwise they are $1, $2 and $3, and
    // null is passed.
    boolean isJboss610e = false;
    try {
      //Try the 4-parameter variant first
      CtClass[] params = new CtClass[] {
          cp.get(String.class.getName()),
          cp.get("org.jboss.as.server.deployment.Phase"),
          cp.get(int.class.getName()),
          cp.get("org.jboss.as.server.deployment.DeploymentUnitProcessor")
      };

      // Throws NotFoundException if this overload does not exist, or if cp.get cannot find one of
      // the parameter types. Either case leads to the fallback below.
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor", params);
      isJboss610e = true;
    }
    catch (NotFoundException e) {
      // Fallback lookup by name only. It assumes the three-parameter layout (phase, priority,
      // processor) for argument positions.
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor");
    }


    // Combine phase and priority into a single order; CLEANUP processors are not registered
    addDeploymentProcessor.insertBefore("int order = $" + (isJboss610e ? 3 : 2) + ";" +
        "if (Phase.STRUCTURE.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "" +
        "} " +
        "else if(Phase.PARSE.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "  order += 10000;" +
        "} " +
        "else if(Phase.DEPENDENCIES.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "  order+=100000;" +
        "} " +
        "else if (Phase.CONFIGURE_MODULE.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "  order += 1000000;" +
        "} " +
        "else if(Phase.POST_MODULE.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "  order += 10000000;" +
        "} " +
        "else if(Phase.INSTALL.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "  order += 100000000;" +
        "} " +
        "else if(Phase.CLEANUP.equals($" + (isJboss610e ? 2 : 1) + ")) {" +
        "  order = -1;" +
        "}" +
        "if (order > 0)" +
        JBoss7Reloader.class.getName() + ".registerProcessor(" + (isJboss610e ? "$1" : "null") + ", $" + (isJboss610e ? 2 : 1) + ", $" + (isJboss610e ? 2 : 1) + ".ordinal(), order, (DeploymentUnitProcessor) $" + (isJboss610e ? 4 : 3) + ");");
  }
}
