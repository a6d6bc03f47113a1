package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * A deployment model that is built again during a reload keeps the endpoint it already has under
 * a name instead of getting a second one.
 */
public class AbstractDeploymentModelBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.wsf.spi.deployment");

    // newHttpEndpoint(endpointClass, endpointName, dep) and newJMSEndpoint(endpointClass,
    // endpointName, soapAddress, dep): the endpoint name is always $2, the deployment the last
    // argument.
    ctClass.getDeclaredMethod("newHttpEndpoint").insertBefore(
        "Endpoint jrOld = $3.getService().getEndpointByName($2);" +
        "if (jrOld != null) {" +
        "  return jrOld;" +
        "}");
    ctClass.getDeclaredMethod("newJMSEndpoint").insertBefore(
        "Endpoint jrOld = $4.getService().getEndpointByName($2);" +
        "if (jrOld != null) {" +
        "  return jrOld;" +
        "}");
  }
}
