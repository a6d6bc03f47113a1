/*
 * Makes module configurations clearable and registers each added component's class for reload
 * events, using a listener taken from the module description. jrClean() empties
 * componentConfigurations. The first constructor copies jrWeakCel from its first argument. After
 * that, each addComponentConfiguration call passes that listener to the reloader for the component
 * class hierarchy.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.generic.Cleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EEModuleConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(Cleaner.class.getName()));

    ctClass.addMethod(CtMethod.make(  
        "public void jrClean() {" +
            "  componentConfigurations.clear();" +
        "}", ctClass));
    // A final jrWeakCel field is declared on the pooled EEModuleDescription so that the
    // constructor snippet below, which reads $1.jrWeakCel, compiles. EEModuleDescriptionCBP
    // declares the field that actually holds the listener.
    CtClass eeModuleDescription = cp.get("org.jboss.as.ee.component.EEModuleDescription");
    eeModuleDescription.addField(CtField.make( 
        "final ClassEventListener jrWeakCel = null;",
        eeModuleDescription));
    ctClass.addField(CtField.make( 
        "private final ClassEventListener jrWeakCel;",
        ctClass));
    // Only the first declared constructor is patched, and its first parameter must be the module
    // description.
    ctClass.getDeclaredConstructors()[0].insertAfter(
        "jrWeakCel = $1.jrWeakCel;");
    // Runs after the original body, so the configuration is already stored when its class gets the
    // listener.
    ctClass.getDeclaredMethod("addComponentConfiguration").insertAfter(
        "ReloaderFactory.getInstance().addHierarchyReloadListener($1.getComponentClass(), jrWeakCel);");
  }
  
}
