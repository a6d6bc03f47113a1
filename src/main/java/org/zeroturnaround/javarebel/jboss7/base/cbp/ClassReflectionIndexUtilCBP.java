/*
 * Instruments findMethod so that each getClassIndex call inside it is wrapped with debug logging.
 * Before the call it logs deploymentReflectionIndex, clazz, methodIdentifier and the call's
 * receiver, which are resolved by name in findMethod's scope. After the call it logs the returned
 * value, and the original result is passed through unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassReflectionIndexUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * LOGGER_STR is source text for obtaining the "JBoss" logger, spliced into the injected
	 * statements rather than used directly.
	 */
	private static final String LOGGER_STR=LoggerFactory.class.getName()+".getLogger(\"JBoss\")";
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The method is looked up by name alone; if the class declares no findMethod, Javassist
		// throws and no logging is added.
		CtMethod findMethod=ctClass.getDeclaredMethod("findMethod");
		findMethod.instrument(new ExprEditor() {
	        public void edit(MethodCall m) throws CannotCompileException {
	          if ("getClassIndex".equals(m.getMethodName())) {
	            m.replace("{"+
	            		LOGGER_STR+".debug(\"before ClassReflectionIndexUtilCBP > \"+deploymentReflectionIndex+\" > \"+ clazz +\" > \"+methodIdentifier+\" this: \"+$0);"+
	            		"   $_ = $proceed($$);"+
	            		LOGGER_STR+".debug(\"after ClassReflectionIndexUtilCBP >\"+$_);"+
	            		"}");
	          }
	        }
	      });
	}

}
