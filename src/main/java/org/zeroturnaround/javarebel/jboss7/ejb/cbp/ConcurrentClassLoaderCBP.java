/*
 * Patches a concurrent class loader class so that each instance records every class its loadClass
 * and loadExportedClass overloads return, and exposes a snapshot of them through
 * JrConcurrentClassLoader. All four overloads are looked up before anything is added, so a missing
 * overload throws NotFoundException while the class is still unmodified. ModuleCBP's generated
 * jrGetClassloaderLoadedClasses casts a module's loader to this interface and reads the set.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JrConcurrentClassLoader;

public class ConcurrentClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Overloads are matched by exact parameter lists: (String) and (String, boolean).
    CtMethod loadClass1 = ctClass.getDeclaredMethod("loadClass",
        new CtClass[]{cp.getCtClass(String.class.getName())});
    CtMethod loadClass2 = ctClass.getDeclaredMethod("loadClass",
        new CtClass[]{cp.getCtClass(String.class.getName()), cp.getCtClass(boolean.class.getName())});
    CtMethod loadExportedClass1 = ctClass.getDeclaredMethod("loadExportedClass",
        new CtClass[]{cp.getCtClass(String.class.getName())});
    CtMethod loadExportedClass2 = ctClass.getDeclaredMethod("loadExportedClass",
        new CtClass[]{cp.getCtClass(String.class.getName()), cp.getCtClass(boolean.class.getName())});

    ctClass.addInterface(cp.getCtClass(JrConcurrentClassLoader.class.getName()));
    // Each instance of the patched loader class keeps its own set.
    ctClass.addField(CtField.make("private Set _loadedClasses = WeakUtil.createWeakHashSet();", ctClass));
    // Returns a copy made under the set's lock, so callers can iterate it while loading threads
    // keep adding to the original.
    ctClass.addMethod(CtNewMethod.make("public Set jrGetLoadedClasses() {  synchronized(_loadedClasses){    return new HashSet(_loadedClasses);  }}", ctClass)); //$NON-NLS-1$

    recordClass(loadClass1);
    recordClass(loadClass2);
    recordClass(loadExportedClass1);
    recordClass(loadExportedClass2);
  }

  private void recordClass(CtMethod method) throws CannotCompileException {
    // $_ is the method's return value, and only non-null results are added. Code inserted this way
    // runs on normal return only, so a load that throws records nothing.
    method.insertAfter("if ($_ != null) {  synchronized(_loadedClasses){    _loadedClasses.add($_);  }}");
  }
}
