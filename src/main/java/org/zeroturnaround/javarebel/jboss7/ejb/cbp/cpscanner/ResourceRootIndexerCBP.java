/*
 * Rewrites the indexResourceRoot method with Javassist so that class files from rebel.xml sources
 * replace or add to the classes found in a deployment's own resource root, and so that a reload
 * indexes only new or changed classes. Code inserted at method entry stores the deployment unit
 * from the first argument, whether a reload is in progress, and an empty set that will collect
 * rebel virtual files. These locals are then read by rewritten calls inside the method: exists,
 * getChildren, and getPathNameRelativeTo after openStream. Two extra methods are also added to VFS
 * classes in the same pool, and the getChildren replacement calls VFSUtils.isReadOnly.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ResourceRootIndexerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * LOG is a source expression, not a logger, and is spliced into the generated code so each use
     * looks up the logger at run time; for example LOG + ".info(...)" compiles as
     * LoggerFactory.getLogger("JBoss7-EJB-CP").info(...).
     */
    private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "-CP\")";

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The generated source strings below use short names such as VirtualFile, VFS, RebelSource
        // and HashSet, and Javassist resolves them only through packages imported into this pool.
        JBoss7VersionUtil.importEjbPluginPackages(cp);
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.support");

        cp.importPackage("java.io");
        cp.importPackage("java.util");
        cp.importPackage("java.net");
        cp.importPackage("org.jboss.vfs");
        cp.importPackage("org.jboss.vfs.util");
        cp.importPackage("org.jboss.as.server.deployment");
        cp.importPackage("org.jboss.as.server.deployment.module");
        cp.importPackage("org.jboss.jandex");
        cp.importPackage("org.zeroturnaround.javarebel.jboss7.reloader");

        CtMethod ctMethod = ctClass.getDeclaredMethod("indexResourceRoot");
        // These locals carry state from the insertBefore prologue to the replaced getChildren and
        // getPathNameRelativeTo calls, so they must be declared before either piece of code is
        // compiled.
        ctMethod.addLocalVariable("deploymentUnit", cp.get(JrDeploymentUnit.class.getName()));
        ctMethod.addLocalVariable("isReload", cp.get(Boolean.TYPE.getName()));
        ctMethod.addLocalVariable("rebelFiles", cp.get(Set.class.getName()));

        // The first parameter is cast to JrDeploymentUnitHolder. The state cleaner is registered
        // only on a first deployment with a non-null unit, and rebelFiles is recreated empty on
        // every call.
        ctMethod.insertBefore(
                "deploymentUnit = (JrDeploymentUnit) ((JrDeploymentUnitHolder) $1).getDeploymentUnit();" +
                "isReload = " + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit);" +
                "rebelFiles = new HashSet();" +
                "if (!isReload && deploymentUnit != null) {  " +
                    JBoss7Reloader.class.getName() + ".registerStateCleaner(deploymentUnit, $1);}");

        // Adds a VFSUtils.isReadOnly(VirtualFile) stub that always returns true.
        CtClass stub = cp.get("org.jboss.vfs.VFSUtils");
        stub.addMethod(CtNewMethod.make("public static boolean isReadOnly(VirtualFile file) { return true; }", stub));
        // Makes resource roots of deployment modules reloadable.
        stub = cp.get("org.jboss.as.server.deployment.module.ResourceRoot");
        stub.addMethod(CtNewMethod.make("public boolean isReloadable() { return true; }", stub));

        // The editor visits calls in bytecode order, and the openStreamFound flag depends on that
        // order.
        ctMethod.instrument(new ExprEditor() {
            boolean openStreamFound = false;
            public void edit(MethodCall m)
                    throws CannotCompileException {
                // Matching is by method name only, so every call named exists or getChildren in
                // this method is rewritten, whatever its receiver.
                if ("exists".equals(m.getMethodName())) {
                    m.replace("$_ = false;");
                } else if ("getChildren".equals(m.getMethodName())) {
                    // Four cases. With rebel.xml on a first deploy, original children whose path
                    // relative to $0 matches a rebel path (e.g. "com/a/B.class") are dropped and
                    // the rebel files are added. Without rebel.xml on a first deploy, the original
                    // list is kept, and a writable directory root is registered and each class is
                    // passed to isFileNewOrChanged to record a baseline. Without rebel.xml during
                    // a reload on a writable root, only new or changed classes remain. Otherwise
                    // only classMap values are returned. A path listed by two sources counts once
                    // in classMap and once in similarNum, but both files enter rebelFiles.
                    m.replace("StopWatch sw = " + LOG +".createStopWatch(\"" + "Jboss7Ejb" + ".cpScanner\");" +
                                    "Map classMap = new HashMap();" +
                                    "boolean rebelXmlExists = false;" +
                                    "try {" +
                                    "  URL u = virtualFile.toURL();" +
                                    "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);" +
                                    "  $_ = null;" +
                                    "  if (sources != null) {" +
                                    "    " + LOG + ".info(\"Rebel scanning classes from '{}'\", u);" +
                                    "    rebelXmlExists = true;" +
                                    "    for (int i = 0; i < sources.length; i++) {" +
                                    "      RebelSource source = sources[i];" +
                                    "      File rebelDir = source.getDir();" +
                                    "      Set rebelPaths = source.getAllPaths();" +
                                    "      if(!isReload)" +
                                    "        " + LOG + ".info(\"scanning rebel source '{}' got '{}' entries\", new Object[]{rebelDir, String.valueOf(rebelPaths.size())});" +
                                    "      int classesNum = 0;" +
                                    "      int similarNum = 0;" +
                                    "      for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
                                    "        String filePath = (String) iter.next();" +
                                    "        if (filePath.endsWith(\".class\") && (" +
                                                JBoss7Reloader.class.getName() + ".isFileNewOrChanged(deploymentUnit, filePath) || !isReload)) {" +
                                    "          File rebelFile = new File(rebelDir, filePath);" +
                                    "          VirtualFile newVF = VFS.getChild(rebelFile.getPath());" +
                                    "          if(classMap.containsKey(filePath)){" +
                                    "            similarNum++;" +
                                    "          } else {" +
                                    "            classMap.put(filePath, newVF);" +
                                    "            classesNum++;" +
                                    "          }" +
                                    "          rebelFiles.add(newVF);" +
                                    "        }" +
                                    "      }" +
                                    "      if (similarNum > 0)" +
                                    "        " + LOG + ".warn(similarNum + \" similar class file path names found!\");" +
                                    "      if(!isReload) {" +
                                    "        " + LOG + ".info(\"scanned rebel source '{}' loaded '{}' classes\", new Object[]{rebelDir, String.valueOf(classesNum)});" +
                                    "        " + JBoss7Reloader.class.getName() + ".registerRebelDir(deploymentUnit, rebelDir);" +
                                    "      }" +
                                    "    }" +
                                    "  } else {" +
                                    "    " + LOG + ".info(\"Skip rebel scanning classes from '{}'\", u);" +
                                    "  }" +
                                    "} finally {" +
                                    "  sw.stop();" +
                                    "}" +
                                    "if (rebelXmlExists && !isReload) {" +
                                    "  $_ = new ArrayList();" +
                                    "  $_.addAll($proceed($$));" +
                                    "  for (Iterator classesIter = $_.iterator(); classesIter.hasNext();){" +
                                    "    VirtualFile classFile = (VirtualFile) classesIter.next();" +
                                    "    String classFilePathName = classFile.getPathNameRelativeTo($0);" +
                                    "    if(classMap.get(classFilePathName) != null){" +
                                    "      classesIter.remove();" +
                                    "    }" +
                                    "  }" +
                                    "  $_.addAll(classMap.values());" +
                                    "} else if(!isReload) {" +
                                    "  $_ = $proceed($$);" +
                                    "  if (!VFSUtils.isReadOnly($0) && $0.isDirectory()) {" +
                                    "    " + JBoss7Reloader.class.getName() + ".registerRebelDir(deploymentUnit, $0.getPhysicalFile());" +
                                    "    for (Iterator classesIter = $_.iterator(); classesIter.hasNext();){" +
                                    "      VirtualFile classFile = (VirtualFile) classesIter.next();" +
                                    "      " + JBoss7Reloader.class.getName() + ".isFileNewOrChanged(deploymentUnit, classFile.getPathNameRelativeTo($0));" +
                                    "    }" +
                                    "  }" +
                                    "} else if(!rebelXmlExists && isReload && !VFSUtils.isReadOnly($0)){" +
                                    "  $_ = new ArrayList();" +
                                    "  $_.addAll($proceed($$));" +
                                    "  for (Iterator classesIter = $_.iterator(); classesIter.hasNext();){" +
                                    "    VirtualFile classFile = (VirtualFile) classesIter.next();" +
                                    "    if(!" + JBoss7Reloader.class.getName() + ".isFileNewOrChanged(deploymentUnit, classFile.getPathNameRelativeTo($0))) {" +
                                    "      classesIter.remove();" +
                                    "    }" +
                                    "  }" +
                                    "} else {" +
                                    "  $_ = new ArrayList(classMap.values());" +
                                    "}");
                } else if ("openStream".equals(m.getMethodName())) {
                    // The openStream call itself stays unchanged. Only getPathNameRelativeTo calls
                    // that come after it are rewritten.
                    openStreamFound = true;
                } else if (openStreamFound && "getPathNameRelativeTo".equals(m.getMethodName())
                        && "(Lorg/jboss/vfs/VirtualFile;)Ljava/lang/String;".equals(m.getSignature())) {
                    // The signature check limits this to the one-argument VirtualFile overload.
                    // Rebel files lie under a rebel directory rather than under the root, so their
                    // full path name is returned, and every other file keeps the original relative
                    // path.
                    m.replace("if (rebelFiles.contains($0)) {" +
                                    "  $_ = $0.getPathName();" +
                                    "}else {" +
                                    "  $_ = $proceed($$);" +
                                    "}");
                }
            }
        });
    }
}
