/*
 * Rewrites the dispatcher's bytecode as it loads so that its service method calls
 * JaxrsReloader.loadNewClasses before running its own body.
 */
package org.zeroturnaround.javarebel.jboss7.jaxrs;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JaxrsReloader;

/**
 * Class-bytecode-processor for {@link org.jboss.resteasy.core.ServletContainerDispatcher}
 */
public class ServletContainerDispatcherCBP extends JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // If no method named service is declared, Javassist throws NotFoundException, and it
    // propagates out of process.
    CtMethod service = ctClass.getDeclaredMethod("service");
    // The fully qualified name is spliced in because Javassist compiles this source text
    // separately and cannot see this file's imports.
    service.insertBefore("{ " + JaxrsReloader.class.getName() + ".loadNewClasses(); }");
  }

}
