/*
 * Patches a web-services handler integration processor. While a reload is in progress,
 * processAnnotation creates component descriptions only for names the module lacks or reports as
 * changed. Calls to propagateNamingContext are skipped when their first argument is null. It also
 * adds isChangedComponent to EEModuleDescription, which as generated returns true for every name,
 * so both guards currently let every createComponentDescription call through. On servers where
 * processAnnotation does not take two parameters, a deploy override is added as well. That
 * override runs the superclass deploy and then, during a reload, re-creates handler descriptions
 * for each POJO endpoint.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSIntegrationProcessorJAXWS_HANDLERCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.jboss.as.webservices.injection");
    cp.importPackage("org.jboss.as.webservices.metadata.model");
    cp.importPackage("org.jboss.as.webservices.util");

    cp.importPackage("org.zeroturnaround.javarebel.jboss7.reloader");

    // isChangedComponent must be added to EEModuleDescription before instrumenting, because the
    // replacement code below is compiled against it.
    CtClass eeModuleDescription = cp.get("org.jboss.as.ee.component.EEModuleDescription");
    eeModuleDescription.addMethod(CtNewMethod.make(// language=JAVA
      "public boolean isChangedComponent(String name) { return true; }",
      eeModuleDescription));

    // instrument visits every method call inside processAnnotation. Only calls named
    // createComponentDescription or propagateNamingContext are rewritten, and all other calls stay
    // as they are.
    ctClass.getDeclaredMethod("processAnnotation").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createComponentDescription".equals(m.getMethodName())) {
          // The first replacement refers to a local named moduleDescription. If processAnnotation
          // has no such local, compiling fails with CannotCompileException and the catch fetches
          // the description from the unit's attachment instead. Both variants require a local
          // named unit. $2 is the second argument of createComponentDescription, and assigning
          // null to $_ makes the call site receive null instead of a new description.
          try {
            // variant with a local moduleDescription
            m.replace("if (!JBoss7Reloader.isReloadInProgress(unit) || !moduleDescription.hasComponent($2) || moduleDescription.isChangedComponent($2)) {" +
              "  $_ = $proceed($$);" +
              "} else {" +
              "  $_ = null;" +
              "}");
          } catch (CannotCompileException e) {
            // variant without a local moduleDescription, look it up from the unit
            m.replace("if (!JBoss7Reloader.isReloadInProgress(unit)) {" +
              "  $_ = $proceed($$);" +
              "} else {" +
              "  EEModuleDescription moduleDescription = (EEModuleDescription)unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);" +
              "  if (!moduleDescription.hasComponent($2) || moduleDescription.isChangedComponent($2)) {" +
              "    $_ = $proceed($$);" +
              "  } else {" +
              "    $_ = null;" +
              "  }" +
              "}");
          }
        } else if ("propagateNamingContext".equals(m.getMethodName())) {
          // skip the call when the first argument is null
          m.replace("if ($1 != null) {" +
            "  $_ = $proceed($$);" +
            "}");
        }
      }

    });

    // the handler reload below is not added on WildFly
    if (isWildfly(ctClass)) return;

    // Returns early if the unit has no handler mapping attachment. Otherwise, for each POJO
    // endpoint and each handler class mapped to that endpoint's name, it calls
    // createComponentDescription with a name built as endpoint plus dash plus handler class. For
    // example, endpoint Calc with handler com.x.LogHandler gives Calc-com.x.LogHandler. This call
    // sits in an added method, not in processAnnotation, so the rewrite above does not apply to
    // it.
    ctClass.addMethod(CtMethod.make(// language=JAVA
      "private void reloadHandlerDescriptions(DeploymentUnit unit) throws DeploymentUnitProcessingException {" +
      "  WSEndpointHandlersMapping mapping = (WSEndpointHandlersMapping) unit.getAttachment(WSAttachmentKeys.WS_ENDPOINT_HANDLERS_MAPPING_KEY);" +
      "  if (mapping == null)" +
      "    return;" +
      "" +
      "  for (Iterator pojos = ASHelper.getJaxwsPojos(unit).iterator(); pojos.hasNext();) {" +
      "    POJOEndpoint pojoEndpoint = (POJOEndpoint) pojos.next();" +
      "    String pojoEndpointName = pojoEndpoint.getName();" +
      "" +
      "    for (Iterator handlers = mapping.getHandlers(pojoEndpointName).iterator(); handlers.hasNext();) {" +
      "      String handlerClassName = (String) handlers.next();" +
      "      String handlerName = pojoEndpointName + \"-\" + handlerClassName;" +
      "      createComponentDescription(unit, handlerName, handlerClassName, pojoEndpointName);" +
      "    }" +
      "  }" +
      "}",
      ctClass));

    // Re-creates handler component descriptions after deploy while a reload is in progress.
    ctClass.addMethod(CtMethod.make(// language=JAVA
      "public void deploy(DeploymentPhaseContext phaseContext) throws DeploymentUnitProcessingException {" +
      "  super.deploy(phaseContext);" +
      "  DeploymentUnit unit = phaseContext.getDeploymentUnit();" +
      "  if (JBoss7Reloader.isReloadInProgress(unit)) {" +
      "    reloadHandlerDescriptions(unit);" +
      "  }" +
      "}",
      ctClass));
  }

  /**
   * If there is no processAnnotation, getDeclaredMethod throws NotFoundException, but process has
   * already looked that method up during instrumentation, so the lookup would fail there first.
   */
  private boolean isWildfly(CtClass ctClass) throws NotFoundException {
    // WildFly's processAnnotation takes two parameters
    return ctClass.getDeclaredMethod("processAnnotation").getParameterTypes().length == 2;
  }

}
