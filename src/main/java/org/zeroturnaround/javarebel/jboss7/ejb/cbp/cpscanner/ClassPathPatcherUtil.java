/*
 * Uses Javassist to rewrite a JBoss 7 class-path scanning method so that it can also draw classes
 * from rebel.xml sources and skip unchanged classes on reload. Code inserted at the method's start
 * reads the deployment unit from the first argument, records whether this is a reload, and
 * registers that argument as a state cleaner on first deploy. Every exists() call in the body is
 * then replaced by false, and every getChildren() call by code that builds its own class list. The
 * two added locals, deploymentUnit and isReload, carry state from the inserted prologue into those
 * replacements.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class ClassPathPatcherUtil {

	/**
	 * Not a logger but a source expression that obtains the "JBoss7-EJB" logger; it is spliced
	 * into generated code for the stopwatch and error logging.
	 */
	private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB"
	                                    + "\")";

	/**
	 * The first parameter of ctMethod must be castable to both JrDeploymentUnitHolder and
	 * JrStateCleaner, and the method must have a variable named virtualFile in scope, or compiling
	 * the injected code fails.
	 */
	public static void patch(ClassPool cp, CtMethod ctMethod, final boolean isJboss70) throws Exception {
		// Javassist compiles the source strings during insertBefore and instrument, so these
		// imports must come first for short names like RebelSource, VirtualFile and StopWatch to
		// resolve.
		JBoss7VersionUtil.importEjbPluginPackages(cp);
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.support");
		cp.importPackage("java.io");
		cp.importPackage("org.jboss.vfs");
		cp.importPackage("java.util");
		cp.importPackage("org.jboss.vfs.util");
		cp.importPackage("org.jboss.as.server.deployment");
		// Locals are added before insertBefore because the prologue assigns them and the
		// getChildren replacement reads them.
		ctMethod.addLocalVariable("deploymentUnit", cp.get(JrDeploymentUnit.class.getName()));
		ctMethod.addLocalVariable("isReload", cp.get(boolean.class.getName()));
		// isReload is computed before registration so that the cleaner is registered only on first
		// deploy, and only when the unit is non-null.
		ctMethod.insertBefore(new StringBuilder()
			.append("deploymentUnit = (JrDeploymentUnit) ((JrDeploymentUnitHolder) $1).getDeploymentUnit();")
			.append("isReload = ").append(JBoss7Reloader.class.getName()).append(".isReload(deploymentUnit);")
			.append("if (!isReload && deploymentUnit != null) {")
			.append(JBoss7Reloader.class.getName()).append(".registerStateCleaner(deploymentUnit, (JrStateCleaner) $1);")
			.append("}").toString());

		// Gives the pool's VFSUtils a static isReadOnly that always returns true; the getChildren
		// replacement calls it on the fallback path.
		final CtClass stub = cp.get("org.jboss.vfs.VFSUtils");
		stub.addMethod(CtNewMethod.make("public static boolean isReadOnly(VirtualFile file) { return true; }", stub));

		ctMethod.instrument(new ExprEditor() {
			// For getChildren, a null source array or an InvalidDirectoryException leaves $_ null,
			// so the original call runs instead. A non-null but empty array yields an empty list
			// with no fallback. Example: on reload, with paths "a/B.class" and "a/C.txt", only B
			// is considered, and it is kept only if it is new or changed.
			public void edit(MethodCall m) throws CannotCompileException {
	             // Matches by name alone, so an exists call on any receiver is rewritten.
	             if ("exists".equals(m.getMethodName())) {
	            	 // The original call is never made; the expression just yields false.
	            	 m.replace("$_ = false;");
	             } else if ("getChildren".equals(m.getMethodName())) {
	            	 // prefer class files from rebel.xml sources; on reload keep only new or changed classes
	            	 m.replace(new StringBuilder()
		                 .append("  StopWatch sw = ").append(LOG).append(".createStopWatch(\"Jboss7Ejb.cpScanner\");")
	            		 .append("  try {")
						 .append("    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(virtualFile.toURL());")
						 .append("    $_ = null;")
						 .append("    if (sources != null) {")
						 .append("        List classes = new ArrayList();")
						 .append("        for (int i = 0; i < sources.length; i++) {")
						 .append("          RebelSource source = sources[i];")
						 .append("          File rebelDir = source.getDir();")
						 .append("          Set rebelPaths = source.getAllPaths();")
						 .append("          for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {")
						 .append("            String filePath = (String) iter.next();")
						 .append("            if (filePath.endsWith(\".class\")) {")
						 .append("              File rebelFile = new File(rebelDir, filePath);")
						 .append("              VirtualFile newVF = VFS.getChild(rebelFile.getPath());")
						 .append("              if(").append(JBoss7Reloader.class.getName()).append(".isFileNewOrChanged(deploymentUnit, filePath) || !isReload) {")
						 .append("                classes.add(newVF);")
						 .append("              }")
						 .append("            }")
						 .append("          }")
						 .append("        }")
		                 .append("      $_ = classes;")
		                 .append("    }")
		                 .append("  } catch (InvalidDirectoryException exption) {")
		                 .append(LOG).append(".error(exption.getMessage(), exption);")
		                 .append("  } finally {")
						 .append("    if (sw != null) sw.stop();")
						 .append("  }")
	                 .append("  if ($_ == null) {")
	                 .append("    $_ = $proceed($$);")
	                .append("    if (!VFSUtils.isReadOnly($0)) {")
	                .append("      for (Iterator classesIter = $_.iterator(); classesIter.hasNext();){")
	                .append("        VirtualFile classFile = (VirtualFile) classesIter.next();")
	                .append("        if(!").append(JBoss7Reloader.class.getName()).append(".isFileNewOrChanged(deploymentUnit, classFile.getPathNameRelativeTo($0)) && isReload) {")
	                .append("          classesIter.remove();")
	                .append("        }")
	                .append("      }")
	                .append("    }")
	                .append("  }")
	                .append("").toString());
	    	 }
	    	}
	    });
	}

}
