package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;

/**
 * The application description is kept across reloads (ComponentAggregationProcessorCBP reuses the
 * attached one and hands it the deployment unit through JrDeploymentUnitHolder). During a reload a
 * component added again replaces its earlier entries from the same deployment root instead of being
 * appended next to them, so views and bean names still resolve to one component.
 */
public class EEApplicationDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    // The entries keep their fields private; the outer class reads them through the synthetic
    // accessors of the nested classes.
    CtClass view = cp.get(ctClass.getName() + "$ViewInformation");
    CtClass desc = cp.get(ctClass.getName() + "$Description");
    String viewRoot = accessor(view, "org.jboss.vfs.VirtualFile");
    String viewBean = accessor(view, String.class.getName());
    String descRoot = accessor(desc, "org.jboss.vfs.VirtualFile");

    ctClass.getDeclaredMethod("addComponent").insertBefore(
        "if (isReload()) {" +
        "  String jrName = $1.getComponentName();" +
        "  List jrList = (List) componentsByName.get(jrName);" +
        "  Iterator it = jrList != null ? jrList.iterator() : Collections.EMPTY_LIST.iterator();" +
        "  while (it.hasNext()) {" +
        "    if ($2.equals(" + descRoot + "((" + desc.getName() + ") it.next()))) it.remove();" +
        "  }" +
        "  Iterator lists = componentsByViewName.values().iterator();" +
        "  while (lists.hasNext()) {" +
        "    it = ((List) lists.next()).iterator();" +
        "    while (it.hasNext()) {" +
        "      " + view.getName() + " vi = (" + view.getName() + ") it.next();" +
        "      if (jrName.equals(" + viewBean + "(vi)) && $2.equals(" + viewRoot + "(vi))) it.remove();" +
        "    }" +
        "  }" +
        "}");
  }

  /**
   * The static accessor of the nested class that returns the given type, as source text.
   */
  private static String accessor(CtClass nested, String returnType) throws NotFoundException {
    CtMethod[] methods = nested.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().startsWith("access$") && methods[i].getReturnType().getName().equals(returnType)) {
        return nested.getName() + "." + methods[i].getName();
      }
    }
    throw new NotFoundException(returnType + " accessor in " + nested.getName());
  }
}
