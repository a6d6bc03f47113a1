/*
 * Makes a factory finder bypass its class cache for class loaders that have been passed to
 * `clearClassLoader`. A static weak identity map records each cleared loader. Reads of
 * `CLASS_CACHE` inside `addCacheEntry` and `loadImplementationClassName` are replaced, so for a
 * recorded loader they get a fresh `HashMap` instead of the shared cache. The local `cl` must be
 * added to each method before it is instrumented, because the replacement expression refers to it.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FactoryFinderCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap");

    disableCacheForClearedClassLoaders(ctClass);
  }

  private void disableCacheForClearedClassLoaders(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Identity keys compare loaders by reference, and weak keys let a loader be collected once
    // nothing else holds it. `synchronizedMap` guards concurrent puts and lookups. Only the keys
    // matter; every value is null.
    ctClass.addField(CtField.make(
        "private static final Map clearedClassLoaders = Collections.synchronizedMap(new WeakIdentityHashMap());",
        ctClass));

    // The loader is recorded after the original clearing code has run, so from then on every cache
    // read for that loader takes the bypass.
    ctClass.getDeclaredMethod("clearClassLoader").insertAfter("clearedClassLoaders.put($1, null);");

    ExprEditor skipCacheForClearedClassLoaders = new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("CLASS_CACHE".equals(f.getFieldName()) && f.isReader()) {
          // For a cleared loader, any entry written into the new `HashMap` is lost with it, so
          // nothing is cached for that loader.
          f.replace("$_ = clearedClassLoaders.containsKey(cl) ? new HashMap() : $proceed($$);");
        }
      }
    };

    CtMethod addCacheEntry = ctClass.getDeclaredMethod("addCacheEntry");
    // Parameter 1 of `addCacheEntry` and parameter 2 of `loadImplementationClassName` are both
    // exposed under the same local name `cl`, so one editor serves both methods.
    JavassistUtil.addLocalForParameter(addCacheEntry, 1, "cl");
    addCacheEntry.instrument(skipCacheForClearedClassLoaders);

    CtMethod loadImplementationClassName = ctClass.getDeclaredMethod("loadImplementationClassName");
    JavassistUtil.addLocalForParameter(loadImplementationClassName, 2, "cl");
    loadImplementationClassName.instrument(skipCacheForClearedClassLoaders);
  }
}
