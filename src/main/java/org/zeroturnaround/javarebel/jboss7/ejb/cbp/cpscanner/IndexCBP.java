/*
 * Turns a Jandex Index into one that can absorb a later index. The constructor's unmodifiableMap
 * calls are replaced by HashMap copies, so the maps become writable. updateIndex then folds
 * another Index's maps into this one. Annotations, subclasses and implementors are merged list by
 * list through the two private helpers, while classes is simply overwritten by putAll. updateIndex
 * is added last because CtMethod.make compiles its body against the helpers already on the class.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for class org.jboss.jandex.Index.
 */ 
public class IndexCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.jandex");
    
    // Only the first declared constructor is instrumented; any other constructor is left as it is.
    ctClass.getDeclaredConstructors()[0].instrument(
        new ExprEditor() {
            public void edit(MethodCall m)  throws CannotCompileException {
                if ("unmodifiableMap".equals(m.getMethodName())) {
                  // $$ passes the original map argument, so the copy holds the same entries but
                  // accepts the put calls made later by the merge helpers.
                  m.replace("$_ = new HashMap($$);");                  
                }
            }
        });
    
    // For each key, merges the new annotation list into the existing one, deduplicated by
    // toString(). With old [A,B] and new [B',C], where B' prints like B, the result is [A,B',C]:
    // first-seen order is kept and the newer instance wins. A key not yet present takes the new
    // list as is. The old list is cleared and refilled in place rather than replaced.
    ctClass.addMethod(CtMethod.make("private void updateAnnotations(Map m) {  " +
    "for (Iterator it = m.keySet().iterator(); it.hasNext();) {" +
    "    Object key = it.next();" +
    "    List news = (List)m.get(key);" +
    "    List olds = (List)annotations.get(key);" +
    "    if (olds == null) {" +
    "      annotations.put(key, news);" +
    "    } else {" +
    "      Map oldsMap = new LinkedHashMap();" +
    "      for (Iterator it2 = olds.iterator(); it2.hasNext();) {" +
    "        AnnotationInstance ai = (AnnotationInstance) it2.next();" +
    "        oldsMap.put(ai.toString(), ai);" +
    "      }" +
    "      for (int i = 0; i < news.size(); i++) {" +
    "        AnnotationInstance ai = (AnnotationInstance) news.get(i);" +
    "        String desc = ai.toString();" +
    "        oldsMap.put(desc, ai);" +
    "      }" +
    "      olds.clear();" +
    "      olds.addAll(oldsMap.values());" +
    "    }" +
    "  }" +
    "}", ctClass));

    // Same merge for ClassInfo lists in the target map t, keyed by name(), so a reloaded class
    // replaces its old entry instead of appearing twice. A key that is new to t takes the new list
    // as is.
    ctClass.addMethod(CtMethod.make("private void updateClassInfo(Map t, Map m) {  " +
    "for (Iterator it = m.keySet().iterator(); it.hasNext();) {" +
    "    Object key = it.next();" +
    "    List news = (List)m.get(key);" +
    "    List olds = (List)t.get(key);" +
    "    if (olds == null) {" +
    "      t.put(key, news);" +
    "    } else {" +
    "      Map oldsMap = new LinkedHashMap();" +
    "      for (Iterator it2 = olds.iterator(); it2.hasNext();) {" +
    "        ClassInfo ci = (ClassInfo) it2.next();" +
    "        oldsMap.put(ci.name(), ci);" +
    "      }" +
    "      for (int i = 0; i < news.size(); i++) {" +
    "        ClassInfo n = (ClassInfo)news.get(i);" +
    "        oldsMap.put(n.name(), n);" +
    "      }" +
    "      olds.clear();" +
    "      olds.addAll(oldsMap.values());" +
    "    }" +
    "  }" +
    "}", ctClass));

    // The other index's fields are read directly through the cast, which throws ClassCastException
    // if i is not an Index.
    ctClass.addMethod(CtMethod.make("public void updateIndex(Object i) {" +
    "  updateAnnotations(((Index)i).annotations);" +
    "  classes.putAll(((Index)i).classes);" +
    "  updateClassInfo(subclasses, ((Index)i).subclasses);"+
    "  updateClassInfo(implementors, ((Index)i).implementors);"+
    "}", ctClass));
  }
}
