/*
 * Rewrites the WildFly Undertow deployment processor class with javassist so that, while a reload
 * is running, new servlets and filters are added to the live Undertow deployment instead of the
 * deployment being built again. process registers package imports, then processServletAdding
 * compiles six static helpers into the class. Only after that are processDeployment and deploy
 * edited, because the injected code calls those helpers by name. On a normal deployment each
 * UndertowDeploymentService created in processDeployment is handed its deployment unit. While
 * JBoss7Reloader reports a reload for the unit, processDeployment diverts into the helpers and
 * deploy skips its install calls.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;
import org.zeroturnaround.javarebel.jboss7.ejb.JBoss7VersionUtil;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

/**
 * Relies on the caching support of its base class; all the work happens in process, which edits
 * the CtClass it is given and returns nothing.
 */
public class UndertowDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public UndertowDeploymentProcessorCBP() {
    super();
  }

  /**
   * The order of steps matters: imports first, then the helper methods, then the edits to the
   * existing methods. Each snippet is compiled against the pool's imports and against the methods
   * already on ctClass.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    // Registers the plugin's own packages on the pool so that unqualified names such as
    // JrDeploymentUnitHolder and JrDeploymentUnit in the snippets below compile.
    JBoss7VersionUtil.importEjbPluginPackages(cp);
    // Must run before the insertBefore call below. That snippet calls createServletInfos,
    // jrAddServlets, createFilterInfos and jrAddFilters, and compiling it fails if they are not
    // yet declared on ctClass.
    processServletAdding(cp, ctClass);

    // getDeclaredMethod by name returns the first method with that name. If there is none,
    // javassist throws NotFoundException and the whole processing stops.
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");
    // The editor visits every object-creation expression in processDeployment. Only the one that
    // builds the Undertow deployment service is replaced.
    processDeployment.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Compares the exact fully qualified class name of the constructed type, so a subclass
        // created with new is left untouched.
        if ("org.wildfly.extension.undertow.deployment.UndertowDeploymentService".equals(e.getClassName())) {
          // $proceed($$) runs the original constructor with the same arguments and $_ keeps the
          // new object. The cast then succeeds only if the service class implements
          // JrDeploymentUnitHolder, so that the current deploymentUnit can be attached to it.
          e.replace("  $_ = $proceed($$);" +
              "((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);");
        }
      }
    });
    // While reloading, add new servlets and filters to the existing deployment instead of processing it again
    processDeployment.insertBefore("if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) { " +
        " DeploymentImpl deployment = (DeploymentImpl) " + JBoss7Reloader.class.getName()
        + ".getDeployment((JrDeploymentUnit) deploymentUnit);" +
        " if (deployment == null)" +
        "   return;" +

        " List servlets = createServletInfos(deploymentUnit, warMetaData.getMergedJBossWebMetaData());" +
        " jrAddServlets(deployment, servlets);" +
        " List filters = createFilterInfos(deploymentUnit, warMetaData.getMergedJBossWebMetaData());" +
        " jrAddFilters(deployment, filters, warMetaData.getMergedJBossWebMetaData());" +
        " return;" +
        "}");


    // Skip installing the service while a reload is in progress
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    // Wraps calls in deploy rather than inserting an early return, so the rest of deploy still
    // runs during a reload.
    deploy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches on the method name alone, so every call named install inside deploy is guarded,
        // whatever its receiver or arguments.
        if ("install".equals(m.getMethodName())) {
          // The check runs at each call, so the same compiled deploy installs normally outside a
          // reload and skips installation during one.
          m.replace("if (!" + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) { " +
              " $_ = $proceed($$);" +
              "}");
        }
      }
    });

  }

  /**
   * Adds six private or public static helpers to the target class. They turn merged web metadata
   * into Undertow ServletInfo and FilterInfo objects and register the ones whose names are not yet
   * managed. The imports below let the helper sources use short class names.
   */
  public void processServletAdding(ClassPool cp, final CtClass ctClass) throws Exception {
    // java.util supplies the raw List, ArrayList, Set, HashSet and Iterator used throughout. The
    // snippets use explicit iterators and casts because javassist's compiler does not accept
    // generics or enhanced for loops.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    // JBossWebMetaData and the JBoss servlet metadata come from this package.
    // org.jboss.metadata.web.spec, imported next, supplies the spec-level metadata types such as
    // FilterMetaData and the mapping types.
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.modules");
    // These three Undertow packages cover ServletInfo, FilterInfo, the Servlets factory,
    // DeploymentImpl and the Managed* collections. TransportGuaranteeType and DispatcherType exist
    // both here or in javax.servlet and in the JBoss metadata spec package, which is why the
    // snippets spell those names in full.
    cp.importPackage("io.undertow.servlet.api");
    cp.importPackage("io.undertow.servlet");
    cp.importPackage("io.undertow.servlet.core");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb");

    // Converts the JBoss metadata transport guarantee to Undertow's enum. For example,
    // CONFIDENTIAL maps to CONFIDENTIAL, and null maps to NONE, so servlets without a
    // transport-guarantee declaration get no transport requirement. Any other value throws a
    // RuntimeException.
    ctClass.addMethod(CtMethod.make(
        "private static io.undertow.servlet.api.TransportGuaranteeType transportGuaranteeType(org.jboss.metadata.web.spec.TransportGuaranteeType type) { " +
            " if (type == null) " +
            "   return io.undertow.servlet.api.TransportGuaranteeType.NONE; " +
            " if (type == org.jboss.metadata.web.spec.TransportGuaranteeType.CONFIDENTIAL) " +
            "   return io.undertow.servlet.api.TransportGuaranteeType.CONFIDENTIAL; " +
            " if (type == org.jboss.metadata.web.spec.TransportGuaranteeType.INTEGRAL) " +
            "   return io.undertow.servlet.api.TransportGuaranteeType.INTEGRAL; " +
            " if (type == org.jboss.metadata.web.spec.TransportGuaranteeType.NONE) " +
            "   return io.undertow.servlet.api.TransportGuaranteeType.NONE; " +
            " throw new RuntimeException(\"UNREACHABLE\"); " +
            "}", ctClass));

    // A null servlet list yields an empty list. Only servlets with a class and no JSP file are
    // built. Classes are loaded through the deployment module's class loader (named in full: on
    // Java 9+ a bare Module is java.lang.Module). Mappings are collected in a HashSet, so a pattern
    // listed in several mappings for the same servlet is added once. The chained casts are needed because
    // javassist's compiler does not handle generics, so each fluent setter is seen with its erased
    // return type. Any empty-role semantic other than DENY, including null, becomes PERMIT.
    ctClass.addMethod(CtMethod.make(
        "private static List createServletInfos(DeploymentUnit deploymentUnit, JBossWebMetaData jbwebMD) { " +
            " org.jboss.modules.Module module = (org.jboss.modules.Module)deploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE); " +
            " List servletInfos = new ArrayList(); " +

            " if (jbwebMD.getServlets() != null) " +
            " for (Iterator it = jbwebMD.getServlets().iterator(); it.hasNext(); ) { " +
            "   JBossServletMetaData servlet = (JBossServletMetaData) it.next(); " +

            "   if (servlet.getJspFile() == null && servlet.getServletClass() != null) { " +
            "     Class servletClass = module.getClassLoader().loadClass(servlet.getServletClass()); " +
            "     ServletInfo s = new ServletInfo(servlet.getName(), servletClass); " +
            "     s.setAsyncSupported(servlet.isAsyncSupported()).setEnabled(servlet.isEnabled()); " +

            "     if (servlet.getRunAs() != null) { " +
            "       s.setRunAs(servlet.getRunAs().getRoleName()); " +
            "     } " +

            "     Set mappings = new HashSet(); " +
            "     if (jbwebMD.getServletMappings() != null) { " +
            "       for (Iterator it2 = jbwebMD.getServletMappings().iterator(); it2.hasNext(); ) { " +
            "         ServletMappingMetaData smmd = (ServletMappingMetaData) it2.next(); " +
            "         if (smmd.getServletName().equals(servlet.getServletName())) { " +
            "           mappings.addAll(smmd.getUrlPatterns()); " +
            "         } " +
            "       } " +
            "     } " +
            "     for (Iterator it2 = mappings.iterator(); it2.hasNext(); ) { " +
            "       s.addMapping((String) it2.next()); " +
            "     } " +

            "     if (servlet.getInitParam() != null) { " +
            "       for (Iterator it2 = servlet.getInitParam().iterator(); it2.hasNext(); ) { " +
            "         ParamValueMetaData param = (ParamValueMetaData) it2.next(); " +
            "         s.addInitParam(param.getParamName(), param.getParamValue()); " +
            "       } " +
            "     } " +

            "     if (servlet.getServletSecurity() != null) { " +
            "       ServletSecurityInfo securityInfo = new ServletSecurityInfo(); " +
            "       s.setServletSecurityInfo(securityInfo); " +
            "       ((ServletSecurityInfo)((ServletSecurityInfo)securityInfo.setEmptyRoleSemantic(servlet.getServletSecurity().getEmptyRoleSemantic() == EmptyRoleSemanticType.DENY ? SecurityInfo.EmptyRoleSemantic.DENY : SecurityInfo.EmptyRoleSemantic.PERMIT)) " +
            "                   .setTransportGuaranteeType(transportGuaranteeType(servlet.getServletSecurity().getTransportGuarantee()))) " +
            "                   .addRolesAllowed(servlet.getServletSecurity().getRolesAllowed()); " +
            "       if (servlet.getServletSecurity().getHttpMethodConstraints() != null) { " +
            "         for (Iterator it2 = servlet.getServletSecurity().getHttpMethodConstraints().iterator(); it2.hasNext(); ) { " +
            "           HttpMethodConstraintMetaData method = (HttpMethodConstraintMetaData) it2.next(); " +
            "           securityInfo.addHttpMethodSecurityInfo(((HttpMethodSecurityInfo)((HttpMethodSecurityInfo)((HttpMethodSecurityInfo) " +
            "               new HttpMethodSecurityInfo().setEmptyRoleSemantic(method.getEmptyRoleSemantic() == EmptyRoleSemanticType.DENY ? SecurityInfo.EmptyRoleSemantic.DENY : SecurityInfo.EmptyRoleSemantic.PERMIT)) " +
            "                                           .setTransportGuaranteeType(transportGuaranteeType(method.getTransportGuarantee()))) " +
            "                                           .addRolesAllowed(method.getRolesAllowed())) " +
            "                                           .setMethod(method.getMethod())); " +
            "         } " +
            "       } " +
            "     } " +

            "     if (servlet.getSecurityRoleRefs() != null) { " +
            "       for (Iterator it2 = servlet.getSecurityRoleRefs().iterator(); it2.hasNext(); ) { " +
            "         SecurityRoleRefMetaData ref = (SecurityRoleRefMetaData) it2.next(); " +
            "         s.addSecurityRoleRef(ref.getRoleName(), ref.getRoleLink()); " +
            "       } " +
            "     } " +

            "     if (servlet.getMultipartConfig() != null) { " +
            "       MultipartConfigMetaData mp = servlet.getMultipartConfig(); " +
            "       s.setMultipartConfig(Servlets.multipartConfig(mp.getLocation(), mp.getMaxFileSize(), mp.getMaxRequestSize(), mp.getFileSizeThreshold())); " +
            "     } " +
            "     servletInfos.add(s); " +
            "   } " +
            " } " +
            " return servletInfos; " +
            "}", ctClass));

    // Filters with no filter class are skipped. The rest are loaded through the deployment
    // module's class loader, given their async flag and init params, and returned in metadata
    // order. A null filter list gives an empty list. A class that cannot be found ends the method
    // with ClassNotFoundException.
    ctClass.addMethod(CtMethod.make(
        "private static List createFilterInfos(DeploymentUnit deploymentUnit, JBossWebMetaData jbwebMD) { " +
            " org.jboss.modules.Module module = (org.jboss.modules.Module)deploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE); " +
            " List filterInfos = new ArrayList(); " +
            " if (jbwebMD.getFilters() != null) { " +
            "   for (Iterator it = jbwebMD.getFilters().iterator(); it.hasNext(); ) { " +
            "     FilterMetaData filter = (FilterMetaData) it.next(); " +
            "     if (filter.getFilterClass() != null) { " +
            "       Class filterClass = module.getClassLoader().loadClass(filter.getFilterClass()); " +
            "       FilterInfo f = new FilterInfo(filter.getName(), filterClass); " +
            "       f.setAsyncSupported(filter.isAsyncSupported()); " +
            "       if (filter.getInitParam() != null) { " +
            "         for (Iterator it2 = filter.getInitParam().iterator(); it2.hasNext(); ) { " +
            "           ParamValueMetaData param = (ParamValueMetaData) it2.next(); " +
            "           f.addInitParam(param.getParamName(), param.getParamValue()); " +
            "         } " +
            "       } " +
            "       filterInfos.add(f); " +
            "     } " +
            "   } " +
            " } " +
            " return filterInfos; " +
            "}", ctClass));

    // Only servlets whose name is not already known to the deployment's ManagedServlets are
    // logged, counted through ServletAddingUtil and added. Existing servlets keep their current
    // definition, even if the metadata changed. For example, with servlets A and B in the list and
    // A already managed, only B is added.
    ctClass.addMethod(CtMethod.make(
        "private static void jrAddServlets(DeploymentImpl deployment, List newServlets) { " +
            " ManagedServlets servlets = deployment.getServlets(); " +
            " for (Iterator it = newServlets.iterator(); it.hasNext(); ) { " +
            "   ServletInfo info = (ServletInfo) it.next(); " +
            "   if (servlets.getManagedServlet(info.getName()) == null) { " +
            "     LoggerFactory.getLogger(\"JBoss7\").debug(\"Adding new servlet '{}' - {}\", info.getName(), info.getServletClass()); " +
            "     " + ServletAddingUtil.class.getName() + ".servletAdded(); " +
            "     servlets.addServlet(info); " +
            "   } " +
            " } " +
            "}", ctClass));

    // For each filter mapping whose filter name equals filterName, every URL pattern and servlet
    // name is registered once per listed dispatcher. With no or an empty dispatcher list, it is
    // registered for REQUEST only. For example, two patterns with FORWARD and INCLUDE give four
    // URL mappings. Dispatchers are converted by enum name through valueOf, which throws
    // IllegalArgumentException if javax.servlet has no constant of that name.
    ctClass.addMethod(CtMethod.make(
        "public static void jrAddFilterMappings(DeploymentImpl deployment, String filterName, JBossWebMetaData jbwebMD) { " +
            " if (jbwebMD.getFilterMappings() != null) { " +
            "   for (Iterator it = jbwebMD.getFilterMappings().iterator(); it.hasNext(); ) { " +
            "     FilterMappingMetaData mapping = (FilterMappingMetaData) it.next(); " +
            "     if (filterName.equals(mapping.getFilterName())) { " +
            "       if (mapping.getUrlPatterns() != null) { " +
            "         for (Iterator it2 = mapping.getUrlPatterns().iterator(); it2.hasNext(); ) { " +
            "           String url = (String) it2.next(); " +
            "           if (mapping.getDispatchers() != null && !mapping.getDispatchers().isEmpty()) { " +
            "             for (Iterator it3 = mapping.getDispatchers().iterator(); it3.hasNext(); ) { " +
            "               org.jboss.metadata.web.spec.DispatcherType dispatcher = (org.jboss.metadata.web.spec.DispatcherType) it3.next(); " +
            "               deployment.getDeploymentInfo().addFilterUrlMapping(mapping.getFilterName(), url, javax.servlet.DispatcherType.valueOf(dispatcher.name())); " +
            "             } " +
            "           } else { " +
            "             deployment.getDeploymentInfo().addFilterUrlMapping(mapping.getFilterName(), url, javax.servlet.DispatcherType.REQUEST); " +
            "           } " +
            "         } " +
            "       } " +
            "       if (mapping.getServletNames() != null) { " +
            "         for (Iterator it2 = mapping.getServletNames().iterator(); it2.hasNext(); ) { " +
            "           String servletName = (String) it2.next(); " +
            "           if (mapping.getDispatchers() != null && !mapping.getDispatchers().isEmpty()) { " +
            "             for (Iterator it3 = mapping.getDispatchers().iterator(); it3.hasNext(); ) { " +
            "               org.jboss.metadata.web.spec.DispatcherType dispatcher = (org.jboss.metadata.web.spec.DispatcherType) it3.next(); " +
            "               deployment.getDeploymentInfo().addFilterServletNameMapping(mapping.getFilterName(), servletName, javax.servlet.DispatcherType.valueOf(dispatcher.name())); " +
            "             } " +
            "           } else { " +
            "             deployment.getDeploymentInfo().addFilterServletNameMapping(mapping.getFilterName(), servletName, javax.servlet.DispatcherType.REQUEST); " +
            "           } " +
            "         } " +
            "       } " +
            "     } " +
            "   } " +
            " } " +
            "}", ctClass));

    // Mirrors jrAddServlets for filters. Mappings are registered only right after a filter is
    // newly added, so a filter that is already managed gets no new mappings here, even if the
    // metadata now lists extra ones for it.
    ctClass.addMethod(CtMethod.make(
        "public static void jrAddFilters(DeploymentImpl deployment, List newFilters, JBossWebMetaData jbwebMD) { " +
            " ManagedFilters filters = deployment.getFilters(); " +
            " for (Iterator it = newFilters.iterator(); it.hasNext(); ) { " +
            "   FilterInfo info = (FilterInfo) it.next(); " +
            "   if (filters.getManagedFilter(info.getName()) == null) { " +
            "     LoggerFactory.getLogger(\"JBoss7\").debug(\"Adding new filter '{}' - {}\", info.getName(), info.getFilterClass()); " +
            "     " + ServletAddingUtil.class.getName() + ".servletAdded(); " +
            "     filters.addFilter(info); " +
            "     jrAddFilterMappings(deployment, info.getName(), jbwebMD); " +
            "   } " +
            " } " +
            "}", ctClass));
  }
}
