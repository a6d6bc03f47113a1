/*
 * Rewrites a servlet class's init method at load time so that, after init returns, the servlet
 * context and the class's servletContainerDispatcher field are passed to
 * JBoss7Reloader.registerServletContainerDispatcher.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class HttpServletDispatcherCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The inserted code reads this field, so classes without it are left unchanged.
    if (!JavassistUtil.hasDeclaredField(ctClass, "servletContainerDispatcher")) return;
    // insertAfter runs the call only when init returns normally, and getDeclaredMethod finds only
    // an init declared in this class itself.
    ctClass.getDeclaredMethod("init").insertAfter(JBoss7Reloader.class.getName() + ".registerServletContainerDispatcher(getServletContext(), servletContainerDispatcher);");
  }

}
