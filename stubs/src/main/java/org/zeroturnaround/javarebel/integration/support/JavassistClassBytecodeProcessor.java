/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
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
 * Turns class bytes into a CtClass in a fresh pool that sees the defining loader, the plug-in and the
 * system path, applies the implicit imports, calls process(cp, cl, ctClass) and returns the new bytes.
 * A processor's exception is thrown on (wrapped when checked), never dropped.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  private List<String> implicitImports = Collections.emptyList();
  private Class<?> pluginAnchor = getClass();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** Set by IntegrationWithImplicitImport when it registers this processor (a live list). */
  public void setImplicitImports(List<String> imports) {
    implicitImports = imports;
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = new ClassPool(false);
    if (cl != null) {
      cp.appendClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new ClassClassPath(pluginAnchor));
    cp.appendSystemPath();
    for (String name : implicitImports) {
      cp.importPackage(name);
    }
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(pluginAnchor.getName() + " failed on " + className + ": " + e, e);
    }
  }

  /** A processor that patches each class name at most once per class loader. */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    final JavassistClassBytecodeProcessor self = this;
    JavassistClassBytecodeProcessor once = new JavassistClassBytecodeProcessor() {
      private final WeakHashMap<ClassLoader, Set<String>> done = new WeakHashMap<ClassLoader, Set<String>>();

      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        self.process(cp, cl, ctClass);
      }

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
        return super.process(cl, className, bytecode);
      }
    };
    once.pluginAnchor = getClass();
    return once;
  }
}
