/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
  /** Replaces each call of a method of that name with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacementSrc;

    public MethodCallReplaceEditor(String methodName, String replacementSrc) {
      this.methodName = methodName;
      this.replacementSrc = replacementSrc;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(replacementSrc);
      }
    }
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypeNames) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name) && sameParams(m, paramTypeNames)) {
        return m;
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] paramTypes) {
    String[] names = new String[paramTypes.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = paramTypes[i].getName();
    }
    return getDeclaredMethod(ctClass, name, names);
  }

  private static boolean sameParams(CtMethod m, String[] names) {
    try {
      CtClass[] params = m.getParameterTypes();
      if (params.length != names.length) {
        return false;
      }
      for (int i = 0; i < params.length; i++) {
        String javaName = params[i].getName();
        if (!javaName.equals(names[i]) && !javaName.equals(names[i].replace('$', '.'))) {
          return false;
        }
      }
      return true;
    }
    catch (NotFoundException e) {
      return false;
    }
  }

  /** The declared method of that name whose descriptor starts with the given prefix, e.g. "(Ljava/lang/String;)". */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String name, String descriptorPrefix) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getSignature().startsWith(descriptorPrefix)) {
        return m;
      }
    }
    return null;
  }

  /** Copies the 1-based parameter into a new local of that name at the start of the method. */
  public static void addLocalForParameter(CtMethod method, int paramIndex, String localName) throws NotFoundException, CannotCompileException {
    method.addLocalVariable(localName, method.getParameterTypes()[paramIndex - 1]);
    method.insertBefore(localName + " = $" + paramIndex + ";");
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField f = ctClass.getDeclaredField(fieldName);
    f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
  }
}
