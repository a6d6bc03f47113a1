/*
 * Adds JrDeploymentUnitHolder to a class at load time through Javassist, so code that only knows
 * the interface can read and set the deployment unit of any patched instance. The three generated
 * methods pass the instance to JBoss7Reloader, and isReload is derived from whatever unit that
 * lookup returns.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.contracts;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public interface JrDeploymentUnitHolder {

  void setDeploymentUnit(DeploymentUnit deploymentUnit);

  DeploymentUnit getDeploymentUnit();

  boolean isReload();

  /**
   * Processor that makes the processed class implement this interface. Each added method hands the
   * instance ($0) to JBoss7Reloader, so the unit is not kept in a field of the class.
   */
  JavassistClassBytecodeProcessor IMPLEMENT = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      // These imports let the generated source strings below use short names such as
      // DeploymentUnit and JrDeploymentUnit instead of fully qualified ones.
      cp.importPackage("org.jboss.as.server.deployment");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.contracts");
      cp.importPackage("org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit");
      // The interface is added before the methods, so the class fulfils the contract only once all
      // three methods below are present.
      ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));
      // The unit is cast to JrDeploymentUnit before it is stored, so passing a DeploymentUnit of
      // another type fails with a ClassCastException inside the generated method.
      ctClass.addMethod(CtMethod.make(
              "public void setDeploymentUnit(DeploymentUnit deploymentUnit) {  " +
                      JBoss7Reloader.class.getName() + ".setDeploymentUnit($0, (JrDeploymentUnit)deploymentUnit);" +
                      "}",
              ctClass));
      ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit() {  " +
              " return (DeploymentUnit)" + JBoss7Reloader.class.getName() + ".getDeploymentUnit($0);" +
              "}", ctClass));
      // isReload calls the getDeploymentUnit added just above, so its body compiles against that
      // method and never reads a field.
      ctClass.addMethod(CtMethod.make("public boolean isReload() { " +
              " return " + JBoss7Reloader.class.getName() + ".isReload(getDeploymentUnit());" +
              "}", ctClass));

    }
  };
}
