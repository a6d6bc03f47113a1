/*
 * Patches a Weld integration deployment processor so that a reload reuses already installed
 * services and, where possible, triggers a Weld bean rescan. In deploy, install calls are skipped
 * while a reload is in progress and null class introspectors are ignored. When BeanManagerProxy is
 * available, jrTriggerWeldRescan is also called once the bean manager service name is known.
 * install calls in addWeldIntegration, and in addWeldInterceptorBindingService when that method
 * exists, register their controllers as state cleaners against the deployment unit held through a
 * WeakReference in the jrDeploymentUnit thread local.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader;

public class WeldComponentIntegrationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.jboss.as.weld");
        cp.importPackage("org.jboss.weld.manager");
        cp.importPackage("org.jboss.msc.service");
        cp.importPackage("org.jboss.as.weld.services");
        cp.importPackage("javax.enterprise.inject.spi");
        cp.importPackage("org.jboss.weld.bean.builtin");
        cp.importPackage("org.jboss.as.server.deployment");

        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.weld");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        CtMethod deploy = ctClass.getDeclaredMethod("deploy");

        // The install replacements read this as a WeakReference to the current deployment unit.
        ctClass.addField(CtField.make("public static final ThreadLocal jrDeploymentUnit = new ThreadLocal();", ctClass));
        ctClass.addField(CtField.make("public static final Logger jrLog = LoggerFactory.getLogger(\"Weld2\");", ctClass));
        deploy.addLocalVariable("jrBeanManagerServiceName", cp.get("org.jboss.msc.service.ServiceName"));
        // Initialised at entry so the local is definitely assigned before any inserted code reads
        // it.
        deploy.insertBefore("jrBeanManagerServiceName = null;");

        // getOrNull returns null for an absent class. These flags choose the edits: with
        // ServiceNames present, the rescan hooks onto beanManagerServiceName calls only, and
        // without it onto isWeldDeployment through BeanManagerService.serviceName.
        boolean serviceNamesClassExists = (cp.getOrNull("org.jboss.as.weld.ServiceNames") != null);
        boolean beanManagerProxyExists = (cp.getOrNull("org.jboss.weld.bean.builtin.BeanManagerProxy") != null);

        if(beanManagerProxyExists){
            // Added only when BeanManagerProxy exists because its body refers to that class. It
            // acts only during a reload with a non-null registry, and it rescans only if the
            // unwrapped manager is a JrWeldBeanManager.
            ctClass.addMethod(CtNewMethod.make(
                    "public void jrTriggerWeldRescan(ServiceName jrBeanManagerServiceName, DeploymentPhaseContext phaseContext, DeploymentUnit deploymentUnit) {" +
                    "  if (" + JBoss7Reloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
                    "    ServiceRegistry registry = phaseContext.getServiceRegistry();" +
                    "    if (registry != null) {" +
                    "      ServiceController controller = registry.getService(jrBeanManagerServiceName);" +
                    "      BeanManager proxyManager = (BeanManager)controller.getValue();" +
                    "      BeanManagerImpl beanManager = BeanManagerProxy.unwrap(proxyManager);" +
                    "      if (beanManager instanceof JrWeldBeanManager) {" +
                    "        jrLog.info(\"Launching weld2 rescan from WeldComponentIntegrationProcessor#deploy beanManager: {}\", beanManager.getId());" +
                    "        ((JrWeldBeanManager)beanManager).jrRescan();" +
                    "      }" +
                    "    }" +
                    "  }" +
                    "}", ctClass));
        }

        deploy.instrument(new ExprEditor() {
            public void edit(MethodCall m)
            throws CannotCompileException {
                if ("install".equals(m.getMethodName())) {
                    // The first argument of install is passed to isReloadInProgress, and a skipped
                    // install yields null.
                    m.replace("$_ = null;" +
                            "if (!" + JBoss7Reloader.class.getName() + ".isReloadInProgress($1)) {" +
                            "  $_ = $proceed($$);" +
                            "}");
                } else if ("setClassIntrospector".equals(m.getMethodName())) {
                    m.replace("if ($1 != null) {" +
                        "  $_ = $proceed($$);" +
                        "}");
                } else if (!serviceNamesClassExists && beanManagerProxyExists && "isWeldDeployment".equals(m.getMethodName())) {
                    // The rescan runs only when the call reports a Weld deployment.
                    m.replace("$_ = $proceed($$);" +
                            "if ($_) {" +
                            "  jrTriggerWeldRescan(BeanManagerService.serviceName($1), phaseContext, deploymentUnit);" +
                            "}");
                } else if (beanManagerProxyExists && "beanManagerServiceName".equals(m.getMethodName())) {
                     // The returned service name is passed on unchanged after the rescan hook has
                     // run.
                     m.replace("$_ = $proceed($$);"  +
                            "jrTriggerWeldRescan($_, phaseContext, deploymentUnit);");
                }
            }
        });

        ctClass.getDeclaredMethod("addWeldIntegration").instrument(new ExprEditor() {
            public void edit(MethodCall m)
            throws CannotCompileException {
                // componentClass is resolved by name inside addWeldIntegration. The controller
                // returned by install is tied to that class for cleanup.
                if ("install".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            JBoss7Reloader.class.getName() + ".registerStateCleaner(((WeakReference) jrDeploymentUnit.get()).get(), componentClass, $_);");
                }
            }
        });

        // addWeldInterceptorBindingService may be absent, and in that case NotFoundException
        // leaves only the other edits in place.
        try {
        ctClass.getDeclaredMethod("addWeldInterceptorBindingService").instrument(new ExprEditor() {
            public void edit(MethodCall m)
            throws CannotCompileException {
                if ("install".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            JBoss7Reloader.class.getName() + ".registerStateCleaner(((WeakReference) jrDeploymentUnit.get()).get(), componentClass, $_);");
                }
            }
        });
        } catch (NotFoundException e) {
        }
    }

    /**
     * The rewritten bytes depend on whether these two classes exist, so cached results are keyed
     * on their presence.
     */
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CachingPolicy.keyOnClasses(cp,
                new String[]{"org.jboss.as.weld.ServiceNames", "org.jboss.weld.bean.builtin.BeanManagerProxy"});
    }
}
