/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/** Short forms of common patches. */
public class CBPs {
  public static class Builder {
    private final ClassPool cp;
    private final CtClass ctClass;
    private boolean skip;

    Builder(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public Builder importPackage(String pkg) {
      cp.importPackage(pkg);
      return this;
    }

    public Builder skipIfNoField(String fieldName) {
      try {
        ctClass.getDeclaredField(fieldName);
      }
      catch (NotFoundException e) {
        skip = true;
      }
      return this;
    }

    public Builder addInterface(Class<?> iface) throws NotFoundException {
      if (!skip) {
        ctClass.addInterface(cp.get(iface.getName()));
      }
      return this;
    }

    public Builder addField(String src) throws CannotCompileException {
      if (!skip) {
        ctClass.addField(CtField.make(src, ctClass));
      }
      return this;
    }

    public Builder addLoggerField(String fieldName, String loggerName) throws CannotCompileException {
      return addField("private static final org.zeroturnaround.javarebel.Logger " + fieldName
          + " = org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + loggerName + "\");");
    }

    public Builder addMethod(String src) throws CannotCompileException {
      if (!skip) {
        ctClass.addMethod(CtNewMethod.make(src, ctClass));
      }
      return this;
    }

    /** Inserts after every declared method of that name. */
    public Builder insertAfter(String methodName, String src) throws CannotCompileException, NotFoundException {
      if (!skip) {
        CtMethod[] methods = ctClass.getDeclaredMethods(methodName);
        if (methods.length == 0) {
          throw new NotFoundException(methodName + " in " + ctClass.getName());
        }
        for (CtMethod m : methods) {
          m.insertAfter(src);
        }
      }
      return this;
    }

    /** Inserts after each constructor that does not delegate to this(...). */
    public Builder insertAfterLeafCtors(String src) throws CannotCompileException {
      if (!skip) {
        for (CtConstructor c : ctClass.getDeclaredConstructors()) {
          if (c.callsSuper()) {
            c.insertAfter(src);
          }
        }
      }
      return this;
    }
  }

  public static Builder process(ClassPool cp, CtClass ctClass) {
    return new Builder(cp, ctClass);
  }

  /** Replaces each call of a method of that name with the given source. */
  public static ExprEditor replaceMethodCall(String methodName, String replacementSrc) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, replacementSrc);
  }
}
