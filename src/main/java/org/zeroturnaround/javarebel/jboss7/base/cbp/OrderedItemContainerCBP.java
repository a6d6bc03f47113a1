/*
 * Lets a reload mark a container as reloading: `jrEnterReloading` and `jrExitReloading` enter and
 * exit a monitor keyed on the container's identity string. While that monitor is active, `add`
 * discards the cached sorted list and returns without adding when an item already exists at the
 * given priority. Both `add` and `getSortedItems` are made synchronized, so changes to
 * `sortedItems` and reads of it happen under the instance lock.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer;

public class OrderedItemContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrOrderedItemContainer.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrEnterReloading() {" +
            "  MonitorUtil.enter(MiscUtil.identityToString(this));" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrExitReloading() {" +
            "  MonitorUtil.exit(MiscUtil.identityToString(this));" +
            "}", ctClass));

    CtMethod addMethod = ctClass.getDeclaredMethod("add");
    // Setting `sortedItems` to null makes the sorted view get recomputed. `priority` is the
    // parameter of `add`, boxed to look it up in `items`. For example, adding at priority 5 during
    // reload when 5 is already present just clears the cache and returns.
    addMethod.insertBefore(
        "if (MonitorUtil.isActive(MiscUtil.identityToString(this))) {" +
            "  this.sortedItems = null;" +
            "  if (this.items.get(Integer.valueOf(priority)) != null) {" +
            "    return;" +
            "  }" +
            "}");
    // Making `add` synchronized on the instance, together with `getSortedItems`, stops a reader
    // from seeing `sortedItems` while `add` is changing it.
    addMethod.setModifiers(addMethod.getModifiers() | AccessFlag.SYNCHRONIZED);

    CtMethod sortMethod = ctClass.getDeclaredMethod("getSortedItems");
    sortMethod.setModifiers(sortMethod.getModifiers() | AccessFlag.SYNCHRONIZED);
  }
}
