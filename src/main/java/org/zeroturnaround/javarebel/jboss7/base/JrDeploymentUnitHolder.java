/*
 * Lets a class carry a deployment unit and report whether that unit is reloading. The shared
 * IMPLEMENT processor rewrites a loaded class so that it implements this interface. The methods it
 * adds keep no field in the class. Each one hands the instance itself ($0) to static methods of
 * JBoss7Reloader, which therefore owns the stored unit.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import org.jboss.as.server.deployment.DeploymentUnit;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public interface JrDeploymentUnitHolder {

    /**
     * The imports let the Javassist source strings below compile with short names such as
     * DeploymentUnit and JrDeploymentUnit.
     */
    JavassistClassBytecodeProcessor IMPLEMENT = new CacheAwareJavassistClassBytecodeProcessor() {
        public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
            cp.importPackage("org.jboss.as.server.deployment");
            cp.importPackage("org.zeroturnaround.javarebel");
            cp.importPackage("org.zeroturnaround.javarebel.integration.util");
            cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");
            cp.importPackage(JrDeploymentUnit.class.getName());
            cp.importPackage(JrDeploymentUnitHolder.class.getName());

            ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));

            // The setter casts its argument to JrDeploymentUnit, so any unit passed in must
            // implement that interface at run time or the generated method throws
            // ClassCastException.
            ctClass.addMethod(CtMethod.make("public void setDeploymentUnit(DeploymentUnit deploymentUnit) { " +
                " " + JBoss7Reloader.class.getName() + ".setDeploymentUnit($0, (JrDeploymentUnit)deploymentUnit);}", ctClass));
            ctClass.addMethod(CtMethod.make("public DeploymentUnit getDeploymentUnit() { " +
               "  return (DeploymentUnit)" + JBoss7Reloader.class.getName() + ".getDeploymentUnit($0);}", ctClass));
            // isReload reads the unit back through the generated getter, so it depends on the
            // setter having stored it first.
            ctClass.addMethod(CtMethod.make("public boolean isReload() { " +
               " return " + JBoss7Reloader.class.getName() + ".isReload(getDeploymentUnit());}", ctClass));
        }
    };

    void setDeploymentUnit(DeploymentUnit deploymentUnit);

    DeploymentUnit getDeploymentUnit();

    boolean isReload();

}
