/*
 * Makes a context configuration class implement `JrJBossContextConfig` and adds a static
 * attachment key for a list of added filters, plus accessors for the context and that key. Once
 * `processWebMetaData` finishes, `JBoss7Reloader.onDeploy` receives the deployment unit context,
 * the context and the metadata. This hands each deployment to the reloader after its web metadata
 * has been processed.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrJBossContextConfig;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class JBossContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.apache.catalina");

    ctClass.addInterface(cp.get(JrJBossContextConfig.class.getName()));
    // `AttachmentKey.create(List.class)` runs once per loaded class, so every instance shares one
    // key, and `jrGetAddedFilterAttachmentKey` returns it typed as `Object`.
    ctClass.addField(CtField.make("public static final AttachmentKey ADDED_FILTERS = AttachmentKey.create(List.class);", ctClass));

    // `insertAfter` without the finally option runs only on normal return, so `onDeploy` is not
    // called if `processWebMetaData` throws.
    ctClass.getDeclaredMethod("processWebMetaData").insertAfter(
        JBoss7Reloader.class.getName() + ".onDeploy(deploymentUnitContext, context, metaData);");
    
    ctClass.addMethod(CtMethod.make(
        "public Context jrGetContext() {" +
        "  return context;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Object jrGetAddedFilterAttachmentKey() { return ADDED_FILTERS;}", ctClass));
  }
}
