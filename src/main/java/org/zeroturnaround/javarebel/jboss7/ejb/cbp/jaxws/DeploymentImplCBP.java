/*
 * Makes the patched deployment class implement JrJaxwsDeployment and adds two compiled methods: a
 * private builder that turns an EndpointSpec into a ServletInfo, and jrAddEndpoints, which walks a
 * list of specs and registers a servlet for each one not already managed.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.JrJaxwsDeployment;

/**
 * Adds JAXWS reloading capability to the DeploymentImpl instance.
 */
public class DeploymentImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the method source strings against these imports, so they must come before
    // the CtMethod.make calls or short names like ServletInfo would not resolve.
    cp.importPackage("io.undertow.servlet.api");
    cp.importPackage("io.undertow.servlet.core");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.reloader");

    ctClass.addInterface(cp.get(JrJaxwsDeployment.class.getName()));

    // Copies every init param and URL mapping from the spec; load-on-startup 1 asks the container
    // to initialize the servlet eagerly.
    ctClass.addMethod(CtMethod.make("private static ServletInfo buildServletInfo(EndpointSpec spec) {"
        + "  ServletInfo si = new ServletInfo(spec.servletName, spec.servletClass);"
        + "  for (Iterator it = spec.initParams.entrySet().iterator(); it.hasNext(); ) {"
        + "    Map$Entry param = (Map$Entry) it.next();"
        + "    si.addInitParam((String) param.getKey(), (String) param.getValue());"
        + "  }"
        + "  for (Iterator it = spec.urlMappings.iterator(); it.hasNext(); ) {"
        + "    String urlMapping = (String) it.next();"
        + "    si.addMapping(urlMapping);"
        + "  }"
        + "  si.setLoadOnStartup(Integer.valueOf(1));"
        + "  return si;"
        + "}", ctClass));

    // Specs whose servlet name is already managed are skipped, so repeating a list adds no
    // duplicate servlets.
    ctClass.addMethod(CtMethod.make("public void jrAddEndpoints(List endpoints) {"
        + "  ManagedServlets servlets = this.getServlets();"
        + "  for (Iterator it = endpoints.iterator(); it.hasNext(); ) {"
        + "    EndpointSpec spec = (EndpointSpec) it.next();"
        + "    if (servlets.getManagedServlet(spec.servletName) == null) {"
        + "      servlets.addServlet(buildServletInfo(spec));"
        + "    }"
        + "  }"
        + "}", ctClass));
  }
}
