package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.StartupRequestListener;

/**
 * Moves file-system listener registration from construction of the server service to the end of
 * boot().
 */
public class ServerServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once when the class loads, so later changes to the setting do not affect bytecode that
   * was already generated.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");

    // for each constructor that calls super method (even if constructor is implicit)
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // A constructor that delegates through this(...) is skipped, so the delay call runs once per
      // construction.
      if (ctConstructor.callsSuper()) {
        // insert code to delay registering listeners  when constructing ServerService
        ctConstructor.insertAfter(
          "FileSystemMonitorIntegrationFactory.getInstance().delayRegisteringListeners();" +
          // in test mode, enable the startup request listener while booting
          (TEST_MODE ? StartupRequestListener.class.getName() + ".enable();" : "")
        );
      }
    }

    // insertAfter code does not run when boot() throws, so in that case the delayed listeners are
    // never registered.
    CtMethod bootMethod = ctClass.getDeclaredMethod("boot", cp.get(new String[] {"org.jboss.as.controller.BootContext"}));
    // register the delayed listeners once boot has finished
    bootMethod.insertAfter("FileSystemMonitorIntegrationFactory.getInstance().registerDelaydListeners();" +
      // in test mode, disable the startup request listener after booting
      (TEST_MODE ? StartupRequestListener.class.getName() + ".disable();" : "")
    );
  }
}
