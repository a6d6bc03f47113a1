/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.support;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Turns class bytes into a CtClass in a pool that sees the defining loader, the plug-in and the system
 * path, applies the implicit imports, calls process(cp, cl, ctClass) and returns the new bytes. A
 * processor's exception is thrown on (wrapped), never dropped.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  private List<String> implicitImports = Collections.emptyList();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** Set by IntegrationWithImplicitImport when it registers this processor. */
  public void setImplicitImports(List<String> imports) {
    implicitImports = imports;
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(false);
    cp.appendSystemPath();
    cp.appendClassPath(new ClassClassPath(getClass()));
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    for (String name : implicitImports) {
      cp.importPackage(name);
    }
    try {
      CtClass ctClass = cp.makeClass(new java.io.ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(getClass().getName() + " failed on " + className + ": " + e, e);
    }
  }

  /** A processor that patches each class name once per class loader. */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    final JavassistClassBytecodeProcessor self = this;
    final WeakHashMap<ClassLoader, Set<String>> done = new WeakHashMap<ClassLoader, Set<String>>();
    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
        synchronized (done) {
          Set<String> names = done.get(cl);
          if (names == null) {
            done.put(cl, names = new HashSet<String>());
          }
          if (!names.add(className)) {
            return bytecode;
          }
        }
        return self.process(cl, className, bytecode);
      }

      public String toString() {
        return self.getClass().getName();
      }
    };
  }
}
