/*
 * Rewrites a web deployment processor class so that, on a reload, new servlets, filters, their
 * mappings and web component instantiators are added to the running web context instead of being
 * deployed from scratch. The processManagement hook that registers the web context with
 * JBoss7Reloader is always added. The rest is added only when EJB reloading is on. Then stub
 * methods are added to two container classes, generated jr* helper methods are added to the target
 * class, and a reload branch is put at the start of processDeployment. That branch calls the
 * helpers and reads back the injection container and context config that the rewritten calls
 * stored in JBoss7Reloader.
 */
package org.zeroturnaround.javarebel.jboss7.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;
import org.zeroturnaround.javarebel.jboss7.Jboss7Plugin;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * JRebel CBP to handle new EJBs.
 * 
 */
public class WarDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the plain class names in the injected source strings below compile;
    // CtMethod.make and insertBefore resolve names against this pool, so any name the injected
    // code uses without a package must be covered here.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.apache.catalina");
    cp.importPackage("org.apache.catalina.core");
    cp.importPackage("org.apache.tomcat.util.http.mapper");
    cp.importPackage("org.jboss.msc.service");

    cp.importPackage("org.jboss.metadata.web.jboss");

    cp.importPackage("org.jboss.metadata.javaee.spec");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.apache.catalina.deploy.Multipart");


    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("org.jboss.as.web.deployment.component");

    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");

    // This runs before the flag check, so even with EJB reloading off the web context is still
    // registered.
    registerWebContext(ctClass);
    // With the flag off nothing else is added, so the jr* helpers and the reload branch exist only
    // when it is on; getCachingPolicy keys on this flag for that reason.
    if (!Jboss7Plugin.EJB_RELOADING_ENABLED) {
      return;
    }
    // The stubs must exist before the reload branch is compiled, because it calls jrGetContext and
    // jrGetAddedFilterAttachmentKey on JBossContextConfig.
    prepareDependencies(cp);

    // The helpers must be added before insertBefore below, because the injected source calls
    // jrAddServlets, jrAddServletMapping, jrAddNewWrappersToMapper, jrAddFilters and
    // jrAddFilterMappings and would not compile without them.
    processServletAdding(ctClass);
    processFilterAdding(ctClass);

    // The inserted branch runs before the original body. When isReload is true it always ends in
    // return, so the original deployment steps are skipped. An instantiator is skipped if any of
    // its service names is in the FAILED_COMPONENTS set. For example, with entries X (service s1)
    // and Y (service s2) and failed = {s2}, only X is added. If getDeployment gives null, the
    // branch returns before any servlets or filters are added. Servlet mappings go in before the
    // mapper update, because jrAddNewWrappersToMapper reads them back through findMappings.
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");

    // On reload, register new component instantiators, servlets and filters
    processDeployment
        .insertBefore("if (" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) {" + //
            "  Map components = (Map)deploymentUnit.getAttachment(WebAttachments.WEB_COMPONENT_INSTANTIATORS);" + //
            "  if (components != null) {" + //
            "    WebInjectionContainer injectionContainer = (WebInjectionContainer)" + JBoss7Reloader.class.getName()
            + ".getWebInjectionContainer(deploymentUnit);" + //
            "    Set failed = (Set)deploymentUnit.getAttachment(org.jboss.as.ee.component.Attachments.FAILED_COMPONENTS);" + //
            "    for (Iterator it = components.entrySet().iterator(); it.hasNext(); ) {" + //
            "      Map$Entry entry = (Map$Entry)it.next();" + //
            "      boolean skip = false;" + //
            "      for (Iterator it2 = ((ComponentInstantiator)entry.getValue()).getServiceNames().iterator(); it2.hasNext(); ) {" + //
            "        ServiceName serviceName = (ServiceName)it2.next();" + //
            "        if (failed.contains(serviceName)) {" + //
            "          skip = true;" + //
            "          break;" + //
            "        }" + //
            "      }" + //
            "      if (!skip) {" + //
            "        injectionContainer.addInstantiator((String)entry.getKey(), (ComponentInstantiator)entry.getValue());" + //
            "      }" + //
            "    }" + //
            "  }" + //
            "" + //
            "  JBossContextConfig contextConfig = (JBossContextConfig) " + JBoss7Reloader.class.getName()
            + ".getDeployment((JrDeploymentUnit) deploymentUnit);" + //
            "  if (contextConfig == null)" + //
            "    return;" + //
            "  List addedWrappers = jrAddServlets(contextConfig.jrGetContext(), warMetaData.getMergedJBossWebMetaData().getServlets());" + //
            "" + //
            "  List smappings = warMetaData.getMergedJBossWebMetaData().getServletMappings();" + //
            "  jrAddServletMapping(contextConfig.jrGetContext(), addedWrappers, smappings);" + //
            "  jrAddNewWrappersToMapper(contextConfig.jrGetContext(), addedWrappers);" + //
            "" + //
            "  List addedFilterNames = jrAddFilters(contextConfig.jrGetContext(), warMetaData.getMergedJBossWebMetaData().getFilters());" + //
            "" + //
            "  jrAddFilterMappings(contextConfig.jrGetContext(), addedFilterNames, warMetaData.getMergedJBossWebMetaData().getFilterMappings());" + //
            "  deploymentUnit.putAttachment((AttachmentKey) contextConfig.jrGetAddedFilterAttachmentKey(), addedFilterNames);" + //
            "  return;" + //
            "}");

    // These rewrites record, during a normal deployment, the objects that the reload branch above
    // later reads back from JBoss7Reloader.
    processDeployment.instrument(new ExprEditor() {

      // Every WebInjectionContainer built in processDeployment is kept as the result ($_) and also
      // stored against deploymentUnit. getWebInjectionContainer reads it back on reload.
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.web.deployment.WebInjectionContainer".equals(e.getClassName())) {
          e.replace("$_ = $proceed($$);" + JBoss7Reloader.class.getName() + ".setWebInjectionContainer(deploymentUnit, $_);");
        }
      }

      // The match is by method name only, so every addLifecycleListener call in the method is
      // wrapped. After the original call, its first argument ($1) is registered for the deployment
      // unit. The reload branch later casts what getDeployment returns to JBossContextConfig.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addLifecycleListener".equals(m.getMethodName())) {
          m.replace("$proceed($$);" + JBoss7Reloader.class.getName() + ".registerDeployment((" + JrDeploymentUnit.class.getName()
              + ") deploymentUnit, $1);");
        }
      }
    });

    // Only when isJboss700 reports true does deploy get this extra call. It is added with
    // insertAfter, so it runs when deploy returns normally and receives the unit taken from the
    // first parameter.
    if (JBoss7VersionUtil.isJboss700(cp)) {
      CtMethod deploy = ctClass.getDeclaredMethod("deploy");
      deploy.insertAfter(JBoss7Reloader.class.getName() + ".enableEjbReloading($1.getDeploymentUnit());");
    }
  }

  /**
   * Wraps the processManagement call in processDeployment so that its result ($_) is kept. Right
   * after it, the web context's servlet context is registered with the deployment unit. The
   * replacement refers to webContext and deploymentUnit, so those names must be in scope at the
   * call.
   */
  private void registerWebContext(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");
    processDeployment.instrument(new ExprEditor() {

      public void edit(MethodCall c) throws CannotCompileException {
        if ("processManagement".equals(c.getMethodName())) {
          c.replace("$_ = $proceed($$);" + JBoss7Reloader.class.getName()
              + ".registerWebContext(webContext.getServletContext(), deploymentUnit);");
        }
      }

    });
  }

  /**
   * Builds two helpers that must be used together. jrAddFilters adds a FilterDef only for names
   * the context does not already define and returns the names it added. jrAddFilterMappings maps
   * only those names. For example, with filters A (already defined) and B (new), the result is [B]
   * and any mapping for A is skipped. A null filters collection gives an empty list.
   */
  private void processFilterAdding(CtClass ctClass) throws CannotCompileException {
    StringBuilder m = new StringBuilder();

    m.append("public List jrAddFilters(Context context, FiltersMetaData filters) {");
    m.append("  List addedFilterNames = new ArrayList();");

    m.append("  if (filters != null) {");
    m.append("    for (Iterator it = filters.iterator(); it.hasNext(); ) {");
    m.append("      FilterMetaData value = (FilterMetaData) it.next();");
    // A filter counts as new only when findFilterDef finds no definition with its name; existing
    // filters are left as they are.
    m.append("      if (context.findFilterDef(value.getName()) == null) {");
    m.append("      " + ServletAddingUtil.class.getName() + ".servletAdded();");
    m.append("        addedFilterNames.add(value.getName());");
    m.append("        org.apache.catalina.deploy.FilterDef filterDef = new org.apache.catalina.deploy.FilterDef();");

    m.append("        filterDef.setFilterName(value.getName());");
    m.append("        filterDef.setFilterClass(value.getFilterClass());");

    m.append("        if (value.getInitParam() != null) {");
    m.append("          for (Iterator it2 = value.getInitParam().iterator(); it2.hasNext(); ) {");
    m.append("            ParamValueMetaData param = (ParamValueMetaData) it2.next();");
    m.append("            filterDef.addInitParameter(param.getParamName(), param.getParamValue());");
    m.append("          }");
    m.append("        }");
    m.append("        filterDef.setAsyncSupported(value.isAsyncSupported());");
    m.append("        context.addFilterDef(filterDef);");
    m.append("      }");
    m.append("    }");
    m.append("  }");

    // return back addedFilterNames so that we did not add mapping for filters that were not added.
    m.append("  return addedFilterNames;");
    m.append("}");

    // The source is compiled against ctClass, so simple names such as FiltersMetaData resolve
    // through the imports made in process.
    ctClass.addMethod(CtMethod.make(m.toString(), ctClass));

    m = new StringBuilder();
    m.append("public void jrAddFilterMappings(Context context, List addedFilterNames, List filtersMappings) {");
    m.append("  if (filtersMappings != null) {");
    m.append("    for (Iterator it = filtersMappings.iterator(); it.hasNext(); ) {");
    m.append("      FilterMappingMetaData value = (FilterMappingMetaData) it.next();");
    // addedFilterNames is the list returned by jrAddFilters, so it is never null when called from
    // the reload branch.
    m.append("      if (addedFilterNames.contains(value.getFilterName())) {");
    m.append("        org.apache.catalina.deploy.FilterMap filterMap = new org.apache.catalina.deploy.FilterMap();");
    m.append("        filterMap.setFilterName(value.getFilterName());");

    m.append("        List servletNames = value.getServletNames();");
    m.append("        if (servletNames != null) {");
    m.append("          for (Iterator it2 = servletNames.iterator(); it2.hasNext(); ) {");
    m.append("            String name = (String) it2.next();");
    m.append("            filterMap.addServletName(name);");
    m.append("          }");
    m.append("        }");

    m.append("        List urlPatterns = value.getUrlPatterns();");
    m.append("        if (urlPatterns != null) {");
    m.append("          for (Iterator it3 = urlPatterns.iterator(); it3.hasNext(); ) {");
    m.append("            String pattern = (String) it3.next();");
    m.append("            filterMap.addURLPattern(pattern);");
    m.append("          }");
    m.append("        }");
    m.append("        List dispatchers = value.getDispatchers();");
    m.append("        if (dispatchers != null) {");
    m.append("          for (Iterator it4 = dispatchers.iterator(); it4.hasNext(); ) {");
    m.append("            DispatcherType type = (DispatcherType) it4.next();");
    // setDispatcher is called once for each dispatcher type, using the enum constant's name.
    m.append("            filterMap.setDispatcher(type.name());");
    m.append("          }");
    m.append("        }");
    m.append("        context.addFilterMap(filterMap);");
    m.append("      }");
    m.append("    }");
    m.append("  }");
    m.append("}");

    ctClass.addMethod(CtMethod.make(m.toString(), ctClass));
  }

  /**
   * Adds four helpers to the target class. jrAddServlets creates and adds a wrapper for each
   * servlet name the context has no child for, and returns those wrappers. jrAddServletMapping
   * maps URL patterns only for servlets in that list. jrAddNewWrappersToMapper then registers
   * their mappings with the connector mapper.
   */
  private void processServletAdding(CtClass ctClass) throws CannotCompileException {
    StringBuilder m = new StringBuilder();

    m.append("public List jrAddServlets(Context context, JBossServletsMetaData servlets) {");
    m.append("  List addedWrappers = new ArrayList();");
    // As with filters, a null servlets collection adds nothing.
    m.append("  if (servlets != null)");
    // The if has no braces and guards only this for loop, so a null collection skips straight to
    // the return of an empty list.
    m.append("  for (Iterator it = servlets.iterator(); it.hasNext(); ) {");
    m.append("    JBossServletMetaData value = (JBossServletMetaData) it.next();");
    // findChild returning null means no wrapper with this name exists yet; existing servlets are
    // not replaced or changed.
    m.append("    if (context.findChild(value.getName()) == null) {");
    m.append("      " + ServletAddingUtil.class.getName() + ".servletAdded();");
    m.append("      org.apache.catalina.Wrapper wrapper = context.createWrapper();");
    m.append("      wrapper.setName(value.getName());");
    m.append("      wrapper.setServletClass(value.getServletClass());");
    m.append("      if (value.getJspFile() != null) {");
    m.append("          wrapper.setJspFile(value.getJspFile());");
    m.append("      }");
    m.append("      wrapper.setLoadOnStartup(value.getLoadOnStartupInt());");
    m.append("      if (value.getRunAs() != null) {");
    m.append("        wrapper.setRunAs(value.getRunAs().getRoleName());");
    m.append("      }");
    m.append("      List params = value.getInitParam();");
    m.append("      if (params != null) {");
    m.append("          for (Iterator it2 = params.iterator(); it2.hasNext(); ) {");
    m.append("              ParamValueMetaData param = (ParamValueMetaData) it2.next();");
    m.append("              wrapper.addInitParameter(param.getParamName(), param.getParamValue());");
    m.append("          }");
    m.append("      }");
    m.append("      SecurityRoleRefsMetaData refs = value.getSecurityRoleRefs();");
    m.append("      if (refs != null) {");
    m.append("        for (Iterator it3 = refs.iterator(); it3.hasNext(); ) {");
    m.append("          SecurityRoleRefMetaData ref = (SecurityRoleRefMetaData) it3.next();");
    m.append("          wrapper.addSecurityReference(ref.getRoleName(), ref.getRoleLink());");
    m.append("        }");
    m.append("      }");
    m.append("      wrapper.setAsyncSupported(value.isAsyncSupported());");
    m.append("      wrapper.setEnabled(value.isEnabled());");
    m.append("      if (value.getMultipartConfig() != null) {"); 
    m.append("        MultipartConfigMetaData multipartConfigMetaData = value.getMultipartConfig();");
    m.append("        Multipart multipartConfig = new Multipart();");
    m.append("        multipartConfig.setLocation(multipartConfigMetaData.getLocation());");
    m.append("        multipartConfig.setMaxRequestSize(multipartConfigMetaData.getMaxRequestSize());");
    m.append("        multipartConfig.setMaxFileSize(multipartConfigMetaData.getMaxFileSize());");
    m.append("        multipartConfig.setFileSizeThreshold(multipartConfigMetaData.getFileSizeThreshold());");
    m.append("        wrapper.setMultipartConfig(multipartConfig);");
    m.append("      }");
    // The wrapper is added to the context and to the returned list only after all its settings are
    // copied from the metadata.
    m.append("      context.addChild(wrapper);");
    m.append("      addedWrappers.add(wrapper);");
    m.append("    }");
    m.append("  }");
    // return back addedWrappers so that we did not add mapping for servlets that were not added.
    m.append("  return addedWrappers;");
    m.append("}");
    ctClass.addMethod(CtMethod.make(m.toString(), ctClass));

    m = new StringBuilder();
    // A linear scan by name over the wrappers added in this pass; it is true on the first wrapper
    // whose name equals the given one.
    m.append("public boolean jrContainsServletWithName(String name, List wrappers) {");
    m.append("  for (Iterator it = wrappers.iterator(); it.hasNext();) {");
    m.append("    org.apache.catalina.Wrapper wrapper = (org.apache.catalina.Wrapper) it.next();");
    m.append("    if (name.equals(wrapper.getName())) return true;");
    m.append("  }");
    m.append("  return false;");
    m.append("}");
    ctClass.addMethod(CtMethod.make(m.toString(), ctClass));

    m = new StringBuilder();
    // Mappings whose servlet was not added in this pass are ignored. For example, with added
    // wrappers [S2], a mapping for S1 adds nothing, and a mapping for S2 with patterns "/a" and
    // "/b" adds both to the context.
    m.append("public void jrAddServletMapping(Context context, List addedWrappers, List smappings) {");
    m.append("  if (smappings != null) {");
    m.append("    for (Iterator it = smappings.iterator(); it.hasNext();) {");
    m.append("      ServletMappingMetaData value = (ServletMappingMetaData) it.next();");
    m.append("      if (jrContainsServletWithName(value.getServletName(), addedWrappers)) {"); // check that we added appropriate servlet to the context
    m.append("        List urlPatterns = value.getUrlPatterns();");
    m.append("        if (urlPatterns != null) {");
    m.append("          for (Iterator it2 = urlPatterns.iterator(); it2.hasNext();) {");
    m.append("            String pattern = (String) it2.next();");
    m.append("            context.addServletMapping(pattern, value.getServletName());");
    m.append("          }");
    m.append("        }");
    m.append("      }");
    m.append("    }");
    m.append("  }");
    m.append("}");
    ctClass.addMethod(CtMethod.make(m.toString(), ctClass));

    m = new StringBuilder();
    m.append("public void jrAddNewWrappersToMapper(Context context, List addedWrappers) {");
    m.append("  Mapper mapper = ((Engine) context.getParent().getParent()).getService().getMapper();");
    m.append("  for (Iterator it = addedWrappers.iterator(); it.hasNext();) {");
    m.append("    org.apache.catalina.Wrapper wrapper = (org.apache.catalina.Wrapper) it.next();");
    m.append("    if (wrapper.getEnabled()) {");
    m.append("      String[] mappings = wrapper.findMappings();");
    m.append("      for (int i = 0; i < mappings.length; i++) {");
    m.append("        String mapping = mappings[i];");
    m.append("        boolean jspWildCard = (\"jsp\".equals(wrapper.getName())");
    m.append("                    && mapping.endsWith(\"/*\"));");
    m.append("        mapper.addWrapper(context.getParent().getName(), context.getName(),");
    m.append("                    mapping, wrapper, jspWildCard);");
    m.append("      }");
    m.append("    }");
    m.append("  }");
    m.append("}");
    ctClass.addMethod(CtMethod.make(m.toString(), ctClass));
  }

  /**
   * Adds these methods to this pool's copies of the two classes so that injected code calling them
   * compiles; the bodies given here return null or do nothing.
   */
  private void prepareDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    // stub methods referenced by the injected code
    CtClass jContextConfig = cp.get("org.jboss.as.web.deployment.JBossContextConfig");
    jContextConfig.addMethod(CtMethod.make("public Context jrGetContext() { return null; }", jContextConfig));
    jContextConfig.addMethod(CtMethod.make("public Object jrGetAddedFilterAttachmentKey() { return null; }", jContextConfig));

    CtClass standardContext = cp.get("org.apache.catalina.core.StandardContext");
    standardContext.addMethod(CtMethod.make("public void jrStartAddedFilters(List addedFilterNames) {}", standardContext));
  }

  /**
   * The bytecode produced differs by both flags: the reload flag decides whether anything past
   * registerWebContext is added, and the version check decides whether deploy is changed. So the
   * cached result is keyed on both, giving four possible variants.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.keyOnFlags(new boolean[] { Jboss7Plugin.EJB_RELOADING_ENABLED, JBoss7VersionUtil.isJboss700(cp) });
  }
}
