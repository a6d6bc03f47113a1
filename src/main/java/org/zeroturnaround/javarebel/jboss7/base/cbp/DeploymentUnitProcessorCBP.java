/*
 * On servers older than WildFly 8, every removeAttachment call in deploy is rewritten so that the
 * attachment is kept rather than removed. If the attachment is a Cleaner, its jrClean is called
 * instead. On WildFly 8 or newer the class is returned unchanged, and the caching policy keys on
 * that flag so the two outcomes are cached apart.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;

public class DeploymentUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (JBoss7VersionUtil.isWildFly8orNewer(cp)) return;
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeAttachment".equals(m.getMethodName())) {
          // removeAttachment is never invoked, so callers get null as its result; the value is
          // looked up with the same key on the same receiver, and jrClean runs only when it
          // implements Cleaner.
          m.replace("$_ = null;" +
                    "Object o = $0.getAttachment($1);" +
                    "if (o != null && o instanceof Cleaner) {" +
                    "  ((Cleaner)o).jrClean();" +
                    '}');
        }
      }
    });
  }
  
  protected CachingPolicy getCachingPolicy(final ClassPool cp) {
    return CachingPolicy.keyOnFlags(JBoss7VersionUtil.isWildFly8orNewer(cp));
  }
}
