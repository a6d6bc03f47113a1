/*
 * Uses Javassist to rewrite a WAR deployment processor so that a reload adds newly declared
 * servlets and filters to a running web context. process first imports packages into the class
 * pool, so that the injected source strings can use short names. It then puts stub methods on two
 * container classes, adds helper methods to the target class, prepends a reload branch to
 * processDeployment and wraps two calls inside it. The servlet and filter helpers return lists of
 * what they created, and the later helpers take those lists, so mappings are only added for new
 * items. The order of steps matters, because source that calls a method cannot be compiled until
 * that method exists.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class WarDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {
  /**
   * Holds Java source text for an expression that calls LoggerFactory.getLogger with "JBoss7-EJB",
   * for splicing into generated code; it is a string, not a logger.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)  throws Exception {
    // importing dependencies
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    // These imports let the Javassist compiler resolve unqualified names in the source strings
    // below, such as Context, List, FiltersMetaData and JBossContextConfig; without them,
    // compiling the helper methods fails.
    cp.importPackage("org.apache.catalina");;
    cp.importPackage("org.apache.catalina.core");
    cp.importPackage("org.apache.tomcat.util.http.mapper");
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    cp.importPackage("org.apache.catalina.deploy.Multipart");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Must run before the insertBefore call further down, whose source calls jrGetContext and
    // jrStartAddedFilters; those methods are only declared once prepareDependencies has run.
    prepareDependencies(cp);
    // The jr* helpers are added to ctClass here, before the reload branch that calls them is
    // compiled into processDeployment.
    processServletAdding(ctClass);
    processFilterAdding(ctClass);

    // On reload, add new servlets and filters to the existing context instead of redeploying
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");
    // The branch relies on deploymentUnit and warMetaData being names that Javassist can resolve
    // inside processDeployment. It returns early without adding anything if no JBossContextConfig
    // was registered for the unit. Otherwise it adds servlets, their mappings, mapper entries,
    // filters and filter maps. It starts the new filters only on a StandardContext, then returns
    // so that the normal body never runs.
    processDeployment.insertBefore(
        "if (" + JBoss7Reloader.class.getName() + ".isReload(deploymentUnit)) {"
      + "  JBossContextConfig contextConfig = (JBossContextConfig) " 
      + JBoss7Reloader.class.getName() + ".getDeployment((JrDeploymentUnit) deploymentUnit);"
      + "  if (contextConfig == null)" + "    return;"
      + "  List addedWrappers = jrAddServlets(contextConfig.jrGetContext(), warMetaData.getMergedJBossWebMetaData().getServlets());"
      + "  List smappings = warMetaData.getMergedJBossWebMetaData().getServletMappings();"
      + "  jrAddServletMapping(contextConfig.jrGetContext(), addedWrappers, smappings);"
      + "  jrAddNewWrappersToMapper(contextConfig.jrGetContext(), addedWrappers);" 
      + "  List addedFilterNames = jrAddFilters(contextConfig.jrGetContext(), warMetaData.getMergedJBossWebMetaData().getFilters());"
      + "  jrAddFilterMappings(contextConfig.jrGetContext(), addedFilterNames, warMetaData.getMergedJBossWebMetaData().getFilterMappings());"
      + "  if (contextConfig.jrGetContext() instanceof org.apache.catalina.core.StandardContext) {"
      + "    ((org.apache.catalina.core.StandardContext) contextConfig.jrGetContext()).jrStartAddedFilters(addedFilterNames);"
      + "  }" 
      + "  return;" 
      + "}"
    );

    // Visits each method call in the processDeployment body as it stands after the insertion
    // above, and rewrites only the two calls matched by name.
    processDeployment.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("processManagement".equals(m.getMethodName())) {
          // $_ = $proceed($$) keeps the original call and its result; the web context's servlet
          // context is then registered for this deployment unit. This relies on webContext being
          // resolvable at that call site.
          m.replace("$_ = $proceed($$);" +  JBoss7Reloader.class.getName()  + ".registerWebContext(webContext.getServletContext(), deploymentUnit);");
        }
        else if ("addLifecycleListener".equals(m.getMethodName())) {
          // After the original addLifecycleListener call, its first argument is passed to
          // registerDeployment together with the unit. On reload, the inserted branch calls
          // getDeployment for that same unit and casts the result to JBossContextConfig.
          m.replace("$proceed($$);"
              + JBoss7Reloader.class.getName() + ".registerDeployment("
              + "  (" + JrDeploymentUnit.class.getName() + ") deploymentUnit, "
              + "  $1);");
        }
      }
    });
    
    // Only applies when isJboss700 reports that version. insertAfter code runs when deploy returns
    // normally and passes the deployment unit of deploy's first argument to enableEjbReloading.
    if (JBoss7VersionUtil.isJboss700(cp)) {
      CtMethod deploy = ctClass.getDeclaredMethod("deploy");
      deploy.insertAfter(JBoss7Reloader.class.getName() + ".enableEjbReloading($1.getDeploymentUnit());");
    }
  }


  /**
   * Adds two helpers to the target class. jrAddFilters returns the names of the filters it
   * created, and jrAddFilterMappings needs that list so it leaves mappings for existing filters
   * alone.
   */
  private void processFilterAdding(CtClass ctClass) throws CannotCompileException {
    // A filter is only defined if the context has no FilterDef with that name. For example, if the
    // context already has A and the metadata lists A and B, only B is added and the method returns
    // [B]. A null filters argument gives an empty list. servletAdded is also called for each new
    // filter.
    ctClass.addMethod(CtMethod.make(
        "public List jrAddFilters(Context context, FiltersMetaData filters) {" 
      + "  List addedFilterNames = new ArrayList();" 
      + "  if (filters != null) {" 
      + "    for (Iterator it = filters.iterator(); it.hasNext(); ) {" 
      + "      FilterMetaData value = (FilterMetaData) it.next();" 
      + "      if (context.findFilterDef(value.getName()) == null) {" 
      + "      " + ServletAddingUtil.class.getName() + ".servletAdded();"
      + "        addedFilterNames.add(value.getName());" 
      + "        org.apache.catalina.deploy.FilterDef filterDef = new org.apache.catalina.deploy.FilterDef();" 
      + "        filterDef.setFilterName(value.getName());" 
      + "        filterDef.setFilterClass(value.getFilterClass());" 
      + "        if (value.getInitParam() != null) {" 
      + "          for (Iterator it2 = value.getInitParam().iterator(); it2.hasNext(); ) {" 
      + "            ParamValueMetaData param = (ParamValueMetaData) it2.next();" 
      + "            filterDef.addInitParameter(param.getParamName(), param.getParamValue());" 
      + "          }"
      + "        }" 
      + "        filterDef.setAsyncSupported(value.isAsyncSupported());"
      + "        context.addFilterDef(filterDef);" 
      + "      }" 
      + "    }"
      + "  }" 
      + "  return addedFilterNames;" 
      + "}"
    , ctClass));

    // Each mapping whose filter name is in addedFilterNames becomes one FilterMap holding all of
    // its servlet names, URL patterns and dispatchers. Dispatchers are passed by enum name.
    // addedFilterNames must be non-null, because contains is called on it unconditionally.
    ctClass.addMethod(CtMethod
        .make("public void jrAddFilterMappings(Context context, List addedFilterNames, List filtersMappings) {" 
            + "  if (filtersMappings != null) {"
            + "    for (Iterator it = filtersMappings.iterator(); it.hasNext(); ) {"
            + "      FilterMappingMetaData value = (FilterMappingMetaData) it.next();"
            + "      if (addedFilterNames.contains(value.getFilterName())) {"
            + "        org.apache.catalina.deploy.FilterMap filterMap = new org.apache.catalina.deploy.FilterMap();"
            + "        filterMap.setFilterName(value.getFilterName());"
            + "        List servletNames = value.getServletNames();"
            + "        if (servletNames != null) {"
            + "          for (Iterator it2 = servletNames.iterator(); it2.hasNext(); ) {"
            + "            String name = (String) it2.next();"
            + "            filterMap.addServletName(name);"
            + "          }" 
            + "        }"
            + "        List urlPatterns = value.getUrlPatterns();"
            + "        if (urlPatterns != null) {"
            + "          for (Iterator it3 = urlPatterns.iterator(); it3.hasNext(); ) {"
            + "            String pattern = (String) it3.next();"
            + "            filterMap.addURLPattern(pattern);"
            + "          }" 
            + "        }"
            + "        List dispatchers = value.getDispatchers();"
            + "        if (dispatchers != null) {"
            + "          for (Iterator it4 = dispatchers.iterator(); it4.hasNext(); ) {"
            + "            DispatcherType type = (DispatcherType) it4.next();"
            + "            filterMap.setDispatcher(type.name());"
            + "          }" 
            + "        }"
            + "        context.addFilterMap(filterMap);" 
            + "      }" 
            + "    }" 
            + "  }" 
            + "}"
    , ctClass));
  }


  /**
   * Adds four helpers: create wrappers, look up a wrapper by name, add URL mappings for new
   * wrappers, and register those mappings with the connector's mapper.
   */
  private void processServletAdding(CtClass ctClass) throws CannotCompileException {
    // servlets is iterated without a null check, so it must be non-null. Names already present as
    // children of the context are skipped, so existing servlets are never reconfigured. Each new
    // wrapper has its metadata copied in, is added to the context and is returned in creation
    // order.
    ctClass.addMethod(CtMethod
        .make("public List jrAddServlets(Context context, JBossServletsMetaData servlets) {" 
            + "  List addedWrappers = new ArrayList();" 
            + "  for (Iterator it = servlets.iterator(); it.hasNext(); ) {" 
            + "    JBossServletMetaData value = (JBossServletMetaData) it.next();" 
            + "    if (context.findChild(value.getName()) == null) {"
            + "      " + ServletAddingUtil.class.getName() + ".servletAdded();"
            + "      org.apache.catalina.Wrapper wrapper = context.createWrapper();"
            + "      wrapper.setName(value.getName());"
            + "      wrapper.setServletClass(value.getServletClass());" 
            + "      if (value.getJspFile() != null) {"
            + "          wrapper.setJspFile(value.getJspFile());" 
            + "      }"
            + "      wrapper.setLoadOnStartup(value.getLoadOnStartupInt());"
            + "      if (value.getRunAs() != null) {"
            + "        wrapper.setRunAs(value.getRunAs().getRoleName());" 
            + "      }"
            + "      List params = value.getInitParam();"
            + "      if (params != null) {" 
            + "          for (Iterator it2 = params.iterator(); it2.hasNext(); ) {"
            + "              ParamValueMetaData param = (ParamValueMetaData) it2.next();"
            + "              wrapper.addInitParameter(param.getParamName(), param.getParamValue());"
            + "          }" 
            + "      }"
            + "      SecurityRoleRefsMetaData refs = value.getSecurityRoleRefs();"
            + "      if (refs != null) {"
            + "        for (Iterator it3 = refs.iterator(); it3.hasNext(); ) {"
            + "          SecurityRoleRefMetaData ref = (SecurityRoleRefMetaData) it3.next();"
            + "          wrapper.addSecurityReference(ref.getRoleName(), ref.getRoleLink());"
            + "        }" 
            + "      }"
            + "      wrapper.setAsyncSupported(value.isAsyncSupported());"
            + "      wrapper.setEnabled(value.isEnabled());" 
            + "      if (value.getMultipartConfig() != null) {" 
            + "        MultipartConfigMetaData multipartConfigMetaData = value.getMultipartConfig();"
            + "        Multipart multipartConfig = new Multipart();"
            + "        multipartConfig.setLocation(multipartConfigMetaData.getLocation());"
            + "        multipartConfig.setMaxRequestSize(multipartConfigMetaData.getMaxRequestSize());"
            + "        multipartConfig.setMaxFileSize(multipartConfigMetaData.getMaxFileSize());"
            + "        multipartConfig.setFileSizeThreshold(multipartConfigMetaData.getFileSizeThreshold());"
            + "        wrapper.setMultipartConfig(multipartConfig);" 
            + "      }"
            + "      context.addChild(wrapper);"
            + "      addedWrappers.add(wrapper);" 
            + "    }" 
            + "  }"
            + "  return addedWrappers;" 
            + "}"
    , ctClass));

    // A linear scan that compares names; name must be non-null because equals is called on it.
    ctClass
        .addMethod(CtMethod
            .make("public boolean jrContainsServletWithName(String name, List wrappers) {" 
                + "  for (Iterator it = wrappers.iterator(); it.hasNext();) {"
                + "    org.apache.catalina.Wrapper wrapper = (org.apache.catalina.Wrapper) it.next();"
                + "    if (name.equals(wrapper.getName())) return true;" 
                + "  }" 
                + "  return false;"
                + "}",
            ctClass));

    // Mappings are only added for servlets created in this pass. For example, a mapping for an
    // existing servlet "a" is ignored, while each URL pattern of new servlet "b" is added to the
    // context.
    ctClass
        .addMethod(CtMethod
            .make("public void jrAddServletMapping(Context context, List addedWrappers, List smappings) {" 
                + "  if (smappings != null) {"
                + "    for (Iterator it = smappings.iterator(); it.hasNext();) {"
                + "      ServletMappingMetaData value = (ServletMappingMetaData) it.next();"
                + "      if (jrContainsServletWithName(value.getServletName(), addedWrappers)) {"
                + "        List urlPatterns = value.getUrlPatterns();" 
                + "        if (urlPatterns != null) {"
                + "          for (Iterator it2 = urlPatterns.iterator(); it2.hasNext();) {"
                + "            String pattern = (String) it2.next();"
                + "            context.addServletMapping(pattern, value.getServletName());" 
                + "          }" 
                + "        }" 
                + "      }" 
                + "    }" 
                + "  }" 
                + "}",
            ctClass));

    ctClass
        .addMethod(CtMethod
            .make("public void jrAddNewWrappersToMapper(Context context, List addedWrappers) {" 
              + "  Mapper mapper = ((Engine) context.getParent().getParent()).getService().getMapper();"
              + "  for (Iterator it = addedWrappers.iterator(); it.hasNext();) {"
              + "    org.apache.catalina.Wrapper wrapper = (org.apache.catalina.Wrapper) it.next();"
              + "    if (wrapper.getEnabled()) {"
              + "      String[] mappings = wrapper.findMappings();"
              + "      for (int i = 0; i < mappings.length; i++) {" 
              + "        String mapping = mappings[i];"
              + "        boolean jspWildCard = (\"jsp\".equals(wrapper.getName())" 
              + "                    && mapping.endsWith(\"/*\"));"
              + "        mapper.addWrapper(context.getParent().getName(), context.getName(),"
              + "                    mapping, wrapper, jspWildCard);" 
              + "      }" 
              + "    }" 
              + "  }" 
              + "}",
            ctClass));

  }


  /**
   * Adds jrGetContext to JBossContextConfig and jrStartAddedFilters to StandardContext, with the
   * bodies shown: null and empty. They must be present on those classes before the reload branch,
   * which calls them, can compile.
   */
  private void prepareDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass jContextConfig = cp.get("org.jboss.as.web.deployment.JBossContextConfig");
    jContextConfig.addMethod(CtMethod.make("public Context jrGetContext() { return null; }", jContextConfig));

    CtClass standardContext = cp.get("org.apache.catalina.core.StandardContext");
    standardContext.addMethod(CtMethod.make("public void jrStartAddedFilters(List addedFilterNames) {}", standardContext));
  }
}
