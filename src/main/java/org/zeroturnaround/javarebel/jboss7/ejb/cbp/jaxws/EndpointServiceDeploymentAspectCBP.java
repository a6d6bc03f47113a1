/*
 * Extends the processed class's start method so that, when a deployment unit that has JAX-WS
 * endpoints is being reloaded, endpoint specs built from its web metadata are passed to
 * JaxwsReloader.addEndpoints. A generated static helper, copyEndpoints, turns the JBossWebMetaData
 * attachment into EndpointSpec objects. The injected start code reads both attachments from the
 * first parameter of start.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class EndpointServiceDeploymentAspectCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names, because Javassist's compiler
    // resolves unqualified names against the imported packages.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.wsf.spi.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.reloader");

    // Copies only servlets whose class is WSFServlet. For each one it collects the URL patterns of
    // every mapping with the same servlet name into a set, so duplicates collapse, and puts its
    // init params into a map, where a later duplicate name overwrites an earlier one. Null
    // metadata or a null servlet list yields an empty list. Raw types and explicit iterators are
    // used because Javassist's compiler does not accept generics or enhanced for loops.
    ctClass.addMethod(CtMethod.make(// language=JAVA
      "private static List copyEndpoints(JBossWebMetaData jbwebMD) {" +
      "  List specs = new ArrayList();" +
      "  if (jbwebMD != null && jbwebMD.getServlets() != null) {" +
      "    for (Iterator it = jbwebMD.getServlets().iterator(); it.hasNext(); ) {" +
      "      JBossServletMetaData smd = (JBossServletMetaData) it.next();" +
      "      if (WSFServlet.class.getName().equals(smd.getServletClass())) {" +
      "        Set mappings = new HashSet();" +
      "        if (jbwebMD.getServletMappings() != null) {" +
      "          for (Iterator it2 = jbwebMD.getServletMappings().iterator(); it2.hasNext();) {" +
      "            ServletMappingMetaData smmd = (ServletMappingMetaData) it2.next();" +
      "            if (smmd.getServletName().equals(smd.getServletName())) {" +
      "              mappings.addAll(smmd.getUrlPatterns());" +
      "            }" +
      "          }" +
      "        }" +
      "        Map params = new HashMap();" +
      "        if (smd.getInitParam() != null) {" +
      "          for (Iterator it2 = smd.getInitParam().iterator(); it2.hasNext();) {" +
      "            ParamValueMetaData param = (ParamValueMetaData) it2.next();" +
      "            params.put(param.getParamName(), param.getParamValue());" +
      "          }" +
      "        }" +
      "        specs.add(new EndpointSpec(smd.getServletName(), WSFServlet.class, mappings, params));" +
      "      }" +
      "    }" +
      "  }" +
      "  return specs;" +
      "}",
      ctClass));

    // insertAfter runs this code when start returns normally. The DeploymentUnit attachment must
    // implement JrDeploymentUnit or the cast throws ClassCastException. JBoss7Reloader is spliced
    // in by its fully qualified class name.
    ctClass.getDeclaredMethod("start").insertAfter(// language=JAVA
      "JrDeploymentUnit unit = (JrDeploymentUnit) $1.getAttachment(DeploymentUnit.class);" +
      "if (JaxwsReloader.hasEndpoints(unit) && " + JBoss7Reloader.class.getName() + ".isReload(unit)) {" +
      "  JBossWebMetaData jbwebMD = (JBossWebMetaData) $1.getAttachment(JBossWebMetaData.class);" +
      "  JaxwsReloader.addEndpoints(unit, copyEndpoints(jbwebMD));" +
      "}");
  }

}
