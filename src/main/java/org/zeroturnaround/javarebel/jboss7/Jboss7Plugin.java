/*
 * Registers integration processors that patch classes of a JBoss Modules based application server
 * (JBoss AS 7 and WildFly class names) when those classes are loaded. Each registration pairs a
 * binary class name, or several alternative names, with a processor object. Class initialization
 * first reads configuration into the static flags. preinit then builds one
 * IntegrationWithImplicitImport seeded with a fixed list of class names, always runs patchBase on
 * it, and runs patchEjb only when EJB reloading is enabled. checkDependencies decides whether the
 * plugin applies at all by looking for the JBoss Modules entry class.
 */
package org.zeroturnaround.javarebel.jboss7;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.base.cbp.AnnotationIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.BasicComponentCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.BasicComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.BasicComponentInstanceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.BeanPropertiesCacheSoftConcurrentHashMapCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ClassIndexCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ClassReflectionIndexCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ComponentConfigurationCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ComponentInstallProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ConcurrentClassLoaderCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.DefaultFirstConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.DefaultViewInstanceFactoryCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.DeploymentReflectionIndexCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.DeploymentUnitCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.DeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.DiscoveryRegistrationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.EEModuleClassConfigurationCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.EJBComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.EJBSecurityViewConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.FactoryFinderCacheCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.FunctionalServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.HttpServletDispatcherCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.JBossContextConfigCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.JsfInjectionProviderCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ModuleCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ModuleLoadServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.OrderedItemContainerCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.PersistenceUnitServiceImplRunnable1CBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.PlatformMBeanUtilCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.PrometheusCollectorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.RootDeploymentUnitServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ServerServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.StabilityMonitorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.StandardContextCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.SubDeploymentUnitServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ViewCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ViewConfigurationCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ViewInstanceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.ViewServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.WSModelDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.WarDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.WebInjectionContainerCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.WebIntegrationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.WeldBootstrapServiceCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.griffin.SerializableClassRegistryCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.proxy.AbstractClassFactoryCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.proxy.AbstractProxyFactoryCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.proxy.AbstractSubclassFactoryCBP;
import org.zeroturnaround.javarebel.jboss7.base.cbp.proxy.ProxyFactoryCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.AbstractEEAnnotationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.AttachableCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.BinderServiceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.CacheDependenciesProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.CleanupDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.DeployerChainAddHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.DeploymentResourceSupportCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.DeploymentUnitPhaseServiceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.DeploymentUnitProcessorBindServicesFilterCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EEApplicationDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EEModuleClassDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EEModuleConfigurationCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EEModuleDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBClientContextCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBComponentCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBComponentDescriptionCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBProxyInformationCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EJBProxyInterceptorInformationCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.EjbManagementDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.InstallReflectionIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ManagedReferenceFieldInjectionInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ManagedReferenceLifecycleMethodInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ModuleDeploymentCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.NonPooledEJBComponentInstanceAssociatingInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.OperationStepHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ParallelBootOperationStepHandlerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ParallelBootTaskCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.ParallelBootTransactionControlCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.RetainingInjectorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.SessionBeanHomeProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.SimpleAttachableCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StatefulComponentInstanceInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StatefulSessionComponentCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.StatefulSessionComponentCreateServiceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.TimerTaskCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean.InMemoryNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean.OptionalDependencyCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean.ServiceBasedNamingStoreCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean.ServiceRegistrationImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean.StrictMaxPoolCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.clean.TimerServiceImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner.DeploymentStructureDescriptorParserCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner.IndexCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner.ManifestClassPathProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner.ResourceRootCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner.ResourceRootIndexerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.cpscanner.VFSUtilsCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.ComponentAggregationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.CompositeIndexProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.DeploymentRepositoryProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.EEModuleInitialProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.EJBComponentSuspendDeploymentUnitProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.IIOPJndiBindingProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.JSFManagedBeanProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.Jsr299BindingsInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.ModuleJndiBindingProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.ModuleJndiBindingProcessorClassDescriptionTraversalCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.PersistenceUnitDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.TimerServiceDeploymentProcessorComponentConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptor4CBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.WeldComponentIntegrationProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.deployer.WeldComponentIntegrationProcessorComponentConfiguratorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.AbstractDeploymentCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.AbstractDeploymentModelBuilderCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.AbstractIntegrationProcessorJAXWSCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.AspectDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.CXFServletExtCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.DefaultEndpointRegistryCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.DeploymentImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.EndpointCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.EndpointServiceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.EndpointServiceDeploymentAspectCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.InjectionAwareInstanceProviderCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.MetadataBuilderCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.WSIntegrationProcessorJAXWS_HANDLERCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.jaxws.WSIntegrationProcessorJAXWS_POJOCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.service.ServiceContainerImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.service.ServiceControllerImplCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.service.ServiceControllerImplDependentStartedTaskCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.service.ServiceWaitListenerCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.web.ComponentRegistryComponentManagedReferenceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.web.ServletContainerInitializerDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.web.UndertowDeploymentProcessorCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.web.UndertowDeploymentServiceCBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.web.WebComponentInstantiator1CBP;
import org.zeroturnaround.javarebel.jboss7.ejb.cbp.web.WebComponentProcessorCBP;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

/**
 * Plugin entry point. The public flags below are static finals computed once, when this class is
 * initialized, so a configuration change made after that point does not alter them or the
 * registrations that depend on them.
 */
public class Jboss7Plugin implements Plugin {
	/**
	 * Uses the same category string as TAG_EJB, written as a literal rather than a reference;
	 * preinit reports the three computed flags through it.
	 */
	private final static Logger LOG = LoggerFactory.getLogger("JBoss7-EJB");

	/**
	 * Configuration keys. All three share the prefix rebel.jboss7_plugin., the same text getId
	 * returns. The security key is read as a raw string, so its missing-value and odd-value
	 * handling differs from the two keys read through getBoolean.
	 */
	private static final String JBOSS_SECURITY_PROPERTY = "rebel.jboss7_plugin.reload_security";
	private static final String EJB_BOOT_LOG_PROPERTY = "rebel.jboss7_plugin.boot_log";
	private static final String EJB_RELOAD_EJB = "rebel.jboss7_plugin.reload_ejb";

	/**
	 * Public tag strings for use outside this class; none of them is referenced anywhere in this
	 * class.
	 */
	public static final String TAG_EJB = "JBoss7-EJB";
	public static final String TAG_SERVICES = "JBoss7-Service";
	public static final String TAG_JAXRS = "JBoss7-JAXRS";

	// enabled in properties (default true) and not running on JBoss 7.0.0
	public static final boolean EJB_RELOADING_ENABLED =
		ConfigurationFactory.getInstance().getBoolean(EJB_RELOAD_EJB, true)
		&& !isJBoss700();

	/**
	 * Computed by isSecurityReloadingEnabled during class initialization. preinit only logs it,
	 * and neither patch method consults it, so it gates no registration here.
	 */
	public static final boolean SECURITY_RELOADING_ENABLED = isSecurityReloadingEnabled();

	/**
	 * Read with the single-argument getBoolean, without an explicit default. When true, patchBase
	 * adds the four ParallelBootOperationStepHandler registrations; otherwise it only appears in
	 * the preinit log line.
	 */
	public static final boolean EJB_BOOT_LOG =
		ConfigurationFactory.getInstance().getBoolean(EJB_BOOT_LOG_PROPERTY);

	/**
	 * Treats a missing key as enabled and otherwise accepts only the text true in any letter case.
	 * For example, an absent key gives true, "TRUE" or "True" give true, while "false", "yes", "1"
	 * or an empty value all give false.
	 */
	private static boolean isSecurityReloadingEnabled() {
		String securityProperty = ConfigurationFactory.getInstance().getProperty(JBOSS_SECURITY_PROPERTY);
		return securityProperty == null || "true".equalsIgnoreCase(securityProperty);
	}

	/**
	 * Asks this class's own loader for the class file of SystemClassPathModuleLoader; any non-null
	 * URL makes the method report 7.0.0. Because the && in EJB_RELOADING_ENABLED short-circuits,
	 * this lookup only runs when the reload_ejb setting is true, which is also its default.
	 */
	private static boolean isJBoss700() {
		return Jboss7Plugin.class.getClassLoader().getResource("org/jboss/modules/SystemClassPathModuleLoader.class") != null;
	}

	/**
	 * Registers processors in two batches: patchBase unconditionally, then patchEjb only if
	 * EJB_RELOADING_ENABLED. The flags are logged between the batches, after base registration has
	 * finished. With reload_ejb set to false, or when the 7.0.0 resource check succeeds, only the
	 * base processors are registered. Several class names get a processor in both batches, so
	 * enabling EJB reloading adds to, rather than replaces, the base registrations.
	 */
	public void preinit() {
		// One integration instance, already holding the implicit-import list, is passed to both
		// batches, so every processor registered here ends up on the same object.
		IntegrationWithImplicitImport integration = getIntegrationWithImplicitImport();
		patchBase(integration);
		LOG.info("Ejb reloading: " + EJB_RELOADING_ENABLED);
		LOG.info("Ejb boot log: " + EJB_BOOT_LOG);
		LOG.info("Ejb security log: " + SECURITY_RELOADING_ENABLED);

		if (EJB_RELOADING_ENABLED) {
			patchEjb(integration);
		}
	}

	/**
	 * Registers the processors that apply whether or not EJB reloading is on. Each call pairs a
	 * binary class name with a newly constructed processor; the String[] overload attaches one
	 * processor instance to every listed name. Nested and anonymous classes are named with $, as
	 * in ViewService$View or PersistenceUnitServiceImpl$1. Three groups inside are gated by their
	 * own checks: the boot-log flag, the test-hacks setting and the operating system.
	 */
	private void patchBase(IntegrationWithImplicitImport integration) {
		// Catalina's web application context class; it is the only org.apache target in this file.
		integration.addIntegrationProcessor(
				"org.apache.catalina.core.StandardContext",
				new StandardContextCBP()
		);

		// The four classes of org.jboss.invocation.proxy, the abstract bases as well as the
		// concrete ProxyFactory, each get their own processor.
		integration.addIntegrationProcessor(
				"org.jboss.invocation.proxy.AbstractClassFactory",
				new AbstractClassFactoryCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.invocation.proxy.AbstractProxyFactory",
				new AbstractProxyFactoryCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.invocation.proxy.AbstractSubclassFactory",
				new AbstractSubclassFactoryCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.invocation.proxy.ProxyFactory",
				new ProxyFactoryCBP()
		);
		// ViewService and three of its nested classes are registered separately because each
		// nested class compiles to its own class file with its own binary name, and a registration
		// matches exactly one name.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ViewService",
				new ViewServiceCBP()
		);

		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ViewService$View",
				new ViewCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ViewService$View$ViewInstance",
				new ViewInstanceCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ViewService$DefaultViewInstanceFactory",
				new DefaultViewInstanceFactoryCBP()
		);
		// One DefaultFirstConfiguratorCBP instance is shared by three configurator classes: two
		// nested in ComponentDescription and one top-level in the same package.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ee.component.ComponentDescription$DefaultFirstConfigurator",
						"org.jboss.as.ee.component.ComponentDescription$DefaultComponentConfigurator",
						"org.jboss.as.ee.component.DefaultComponentViewConfigurator"
				},
				new DefaultFirstConfiguratorCBP()
		);

		// The same processor is listed for ComponentInstallProcessor in both ee.component and
		// ee.component.deployers, so the registration covers the class under either package
		// layout.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ee.component.ComponentInstallProcessor",
						"org.jboss.as.ee.component.deployers.ComponentInstallProcessor"
				},
				new ComponentInstallProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ViewConfiguration",
				new ViewConfigurationCBP()
		);
		// Registered in the base batch although it lives in the ejb3 package, so this security
		// configurator is patched even when EJB reloading is off; SECURITY_RELOADING_ENABLED does
		// not gate it.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.security.EJBSecurityViewConfigurator",
				new EJBSecurityViewConfiguratorCBP()
		);
		// DeploymentUnit and the root and sub-deployment unit services are all targeted here;
		// DeploymentClassIndex is handled separately in patchEjb with
		// JrDeploymentUnitHolder.IMPLEMENT.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.DeploymentUnit",
				new DeploymentUnitCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.RootDeploymentUnitService",
				new RootDeploymentUnitServiceCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.SubDeploymentUnitService",
				new SubDeploymentUnitServiceCBP()
		);
		// The only org.wildfly.clustering target in this file.
		integration.addIntegrationProcessor(
				"org.wildfly.clustering.service.FunctionalService",
				new FunctionalServiceCBP()
		);
		// Its processor class comes from the ejb.cbp package yet is registered here, so it applies
		// regardless of EJB_RELOADING_ENABLED; which batch a processor belongs to is decided by
		// the method that registers it, not by its package.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.DeploymentUnitPhaseService",
				new DeploymentUnitPhaseServiceCBP()
		);

		// The deployment-wide reflection index; ClassReflectionIndex and ClassIndex follow below,
		// and InstallReflectionIndexProcessor is added only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex",
				new DeploymentReflectionIndexCBP()
		);

		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.reflect.ClassReflectionIndex",
				new ClassReflectionIndexCBP()
		);

		// ResourceRootCBP comes from the ejb.cbp.cpscanner package but is registered in the base
		// batch, so resource roots are patched in every case.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.module.ResourceRoot",
				new ResourceRootCBP()
		);
		// Annotation indexing is patched here in every case; the Jandex Index class and the
		// resource-root and composite indexers are added only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor",
				new AnnotationIndexProcessorCBP()
		);
		// The generic EJB create service is patched in both modes; the stateful variant,
		// StatefulSessionComponentCreateService, is added only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.EJBComponentCreateService",
				new EJBComponentCreateServiceCBP()
		);

		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.EEModuleClassConfiguration",
				new EEModuleClassConfigurationCBP()
		);

		// BasicComponentInstance, BasicComponent and ComponentConfiguration also appear in the
		// implicit-import list built by getIntegrationWithImplicitImport.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.BasicComponentInstance",
				new BasicComponentInstanceCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.BasicComponent",
				new BasicComponentCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ComponentConfiguration",
				new ComponentConfigurationCBP()
		);

		// Three registrations reach into module loading: JBoss Modules' ConcurrentClassLoader and
		// Module, and the server's ModuleLoadService. Module is also in the implicit-import list.
		integration.addIntegrationProcessor(
				"org.jboss.modules.ConcurrentClassLoader",
				new ConcurrentClassLoaderCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.modules.Module",
				new ModuleCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.moduleservice.ModuleLoadService",
				new ModuleLoadServiceCBP()
		);

		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.interceptors.OrderedItemContainer",
				new OrderedItemContainerCBP()
		);

		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.reflect.ClassIndex",
				new ClassIndexCBP()
		);
		// $1 is the first anonymous class compiled inside PersistenceUnitServiceImpl; if that
		// server class changes the order of its anonymous classes, this name refers to a different
		// class.
		integration.addIntegrationProcessor(
				"org.jboss.as.jpa.service.PersistenceUnitServiceImpl$1",
				new PersistenceUnitServiceImplRunnable1CBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.BasicComponentCreateService",
				new BasicComponentCreateServiceCBP()
		);
		// The only JBoss Marshalling target; its processor comes from the griffin subpackage.
		integration.addIntegrationProcessor(
				"org.jboss.marshalling.reflect.SerializableClassRegistry",
				new SerializableClassRegistryCBP()
		);

		// These three cleanup processors get DeploymentUnitProcessorCBP here and, when EJB
		// reloading is on, CleanupDeploymentUnitProcessorCBP as well from patchEjb, so the same
		// three names are registered in both batches.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor",
						"org.jboss.as.ee.component.deployers.EECleanUpProcessor",
						"org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor"
				},
				new DeploymentUnitProcessorCBP()
		);

		// This naming store is patched in both modes, while InMemoryNamingStore and BinderService
		// are added only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.naming.ServiceBasedNamingStore",
				new ServiceBasedNamingStoreCBP()
		);
		// This run covers MSC service machinery: the runtime handler's nested ServiceWaitListener,
		// StabilityMonitor, ServiceControllerImpl, ServiceRegistrationImpl and optional
		// dependencies. ServiceContainerImpl and ServiceControllerImpl$DependentStartedTask join
		// only in patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.controller.AbstractRuntimeOnlyHandler$ServiceWaitListener",
				new ServiceWaitListenerCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.msc.service.StabilityMonitor",
				new StabilityMonitorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.msc.service.ServiceControllerImpl",
				new ServiceControllerImplCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.msc.service.ServiceRegistrationImpl",
				new ServiceRegistrationImplCBP()
		);
		// Both names share one processor, and both are also in the implicit-import list.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.msc.service.OptionalDependency",
						"org.jboss.msc.service.OptionalDependencyImpl"
				},
				new OptionalDependencyCBP()
		);

		// Weld bootstrap and the Weld web integration processor are patched in both modes; the
		// Weld component integration classes are added only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.weld.WeldBootstrapService",
				new WeldBootstrapServiceCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.weld.deployment.processors.WebIntegrationProcessor",
				new WebIntegrationProcessorCBP()
		);

		// One processor for the interceptor in the weld.ejb and weld.interceptors packages. The
		// trailing comma after the last string is legal in a Java array initializer and adds no
		// element.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.weld.ejb.Jsr299BindingsInterceptor",
						"org.jboss.as.weld.interceptors.Jsr299BindingsInterceptor",
				},
				new Jsr299BindingsInterceptorCBP()
		);

		// Four boot-time registrations, made only when EJB_BOOT_LOG is true:
		// ParallelBootOperationStepHandler, two of its named nested classes, and its anonymous
		// class $2, which receives the generic OperationStepHandlerCBP rather than a
		// class-specific one.
		if (EJB_BOOT_LOG) {
			integration.addIntegrationProcessor(
					"org.jboss.as.controller.ParallelBootOperationStepHandler",
					new ParallelBootOperationStepHandlerCBP()
			);
			integration.addIntegrationProcessor(
					"org.jboss.as.controller.ParallelBootOperationStepHandler$ParallelBootTask",
					new ParallelBootTaskCBP()
			);
			integration.addIntegrationProcessor(
					"org.jboss.as.controller.ParallelBootOperationStepHandler$ParallelBootTransactionControl",
					new ParallelBootTransactionControlCBP()
			);
			integration.addIntegrationProcessor(
					"org.jboss.as.controller.ParallelBootOperationStepHandler$2",
					new OperationStepHandlerCBP()
			);
		}
		// Targets in org.jboss.as.web.deployment; the Undertow-based counterparts under
		// org.wildfly.extension.undertow are registered only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.web.deployment.WarDeploymentProcessor",
				new WarDeploymentProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.web.deployment.JBossContextConfig",
				new JBossContextConfigCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.web.deployment.WebInjectionContainer",
				new WebInjectionContainerCBP()
		);
		// JSF injection is patched in both modes; JSFManagedBeanProcessor is added only by
		// patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.jsf.injection.JSFInjectionProvider",
				new JsfInjectionProviderCBP()
		);
		// The only RESTEasy target in this file.
		integration.addIntegrationProcessor(
				"org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher",
				new HttpServletDispatcherCBP()
		);
		// The web services model processor is patched in both modes, while the rest of the web
		// services targets are registered only by patchEjb.
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.WSModelDeploymentProcessor",
				new WSModelDeploymentProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.platform.mbean.PlatformMBeanUtil",
				new PlatformMBeanUtilCBP()
		);
		// Two EL cache classes, the second being a nested map class of BeanPropertiesCache.
		integration.addIntegrationProcessor(
				"org.jboss.el.cache.FactoryFinderCache",
				new FactoryFinderCacheCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.el.cache.BeanPropertiesCache$SoftConcurrentHashMap",
				new BeanPropertiesCacheSoftConcurrentHashMapCBP()
		);

		// This setting is read from configuration at each call rather than cached in a static
		// flag, and when true it adds the metrics collector processor.
		if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
			integration.addIntegrationProcessor(
					"org.wildfly.extension.microprofile.metrics.PrometheusCollector",
					new PrometheusCollectorCBP()
			);
		}

		// ServerService is not patched on Windows
		if (!EnvironmentUtil.isWindows()) {
			integration.addIntegrationProcessor(
					"org.jboss.as.server.ServerService",
					new ServerServiceCBP()
			);
		}
	}

	/**
	 * Registers the processors needed for EJB reloading, on the same integration as patchBase and
	 * only after it has finished. The targets span deployment cleanup and structure parsing,
	 * attachments, naming, EE module and application descriptions, JPA, Weld component
	 * integration, timers, annotation indexing, Undertow, JAX-WS and EJB client proxies. Apart
	 * from the Index and DeploymentClassIndex entries, each target gets a plain newly constructed
	 * processor. preinit calls it only when EJB_RELOADING_ENABLED is true.
	 */
	private void patchEjb(IntegrationWithImplicitImport integration) {
		// The same three class names as the DeploymentUnitProcessorCBP registration in patchBase,
		// now given CleanupDeploymentUnitProcessorCBP as well.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ejb3.deployment.processors.EjbCleanUpProcessor",
						"org.jboss.as.ee.component.deployers.EECleanUpProcessor",
						"org.jboss.as.server.deployment.reflect.CleanupReflectionIndexProcessor"
				},
				new CleanupDeploymentUnitProcessorCBP()
		);

		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.pool.strictmax.StrictMaxPool",
				new StrictMaxPoolCBP()
		);
		// MSC's service container; together with the base batch's ServiceControllerImpl and
		// ServiceRegistrationImpl, it gives the EJB mode processors on the main service classes.
		integration.addIntegrationProcessor(
				"org.jboss.msc.service.ServiceContainerImpl",
				new ServiceContainerImplCBP()
		);
		// The manifest Class-Path processor and the deployment structure descriptor parser both
		// get processors from the cpscanner package.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.module.ManifestClassPathProcessor",
				new ManifestClassPathProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.module.descriptor.DeploymentStructureDescriptorParser",
				new DeploymentStructureDescriptorParserCBP()
		);
		// Attachable and SimpleAttachable in the same package each get their own processor;
		// registering one name does not cover the other.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.Attachable",
				new AttachableCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.naming.service.BinderService",
				new BinderServiceCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.SimpleAttachable",
				new SimpleAttachableCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.naming.InMemoryNamingStore",
				new InMemoryNamingStoreCBP()
		);
		// EEModuleDescription and EEApplicationDescription are also in the implicit-import list;
		// EEModuleConfiguration is not.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.EEModuleDescription",
				new EEModuleDescriptionCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.EEModuleConfiguration",
				new EEModuleConfigurationCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.EEApplicationDescription",
				new EEApplicationDescriptionCBP()
		);
		// One filter processor instance is shared by three deployment processors from the ee
		// package: the bean validation factory deployer and two naming binding processors.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ee.beanvalidation.BeanValidationFactoryDeployer",
						"org.jboss.as.ee.naming.InApplicationClientBindingProcessor",
						"org.jboss.as.ee.naming.InstanceNameBindingProcessor"
				},
				new DeploymentUnitProcessorBindServicesFilterCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.msc.service.ServiceControllerImpl$DependentStartedTask",
				new ServiceControllerImplDependentStartedTaskCBP()
		);
		// JPA deployment and the persistence unit service handler share one processor.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.jpa.processor.PersistenceUnitDeploymentProcessor",
						"org.jboss.as.jpa.processor.PersistenceUnitServiceHandler"
				},
				new PersistenceUnitDeploymentProcessorCBP()
		);
		// WeldComponentIntegrationProcessor, its anonymous classes $1 and $4 and its named nested
		// interceptor each get a distinct processor. The numbered names depend on the order in
		// which anonymous classes appear in that server class.
		integration.addIntegrationProcessor(
				"org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor",
				new WeldComponentIntegrationProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor$1",
				new WeldComponentIntegrationProcessorComponentConfiguratorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor$AbstractInjectionTargetDelegatingInterceptor",
				new WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor$4",
				new WeldComponentIntegrationProcessorAbstractInjectionTargetDelegatingInterceptor4CBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.stateful.StatefulSessionComponentCreateService",
				new StatefulSessionComponentCreateServiceCBP()
		);
		// Suspend support and IIOP JNDI binding, both EJB deployment processors.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.EJBComponentSuspendDeploymentUnitProcessor",
				new EJBComponentSuspendDeploymentUnitProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.IIOPJndiBindingProcessor",
				new IIOPJndiBindingProcessorCBP()
		);


		// Anonymous classes $1 and $2 of TimerServiceDeploymentProcessor share one configurator
		// processor.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ejb3.deployment.processors.TimerServiceDeploymentProcessor$1",
						"org.jboss.as.ejb3.deployment.processors.TimerServiceDeploymentProcessor$2"
				},
				new TimerServiceDeploymentProcessorComponentConfiguratorCBP()
		);
		// The non-functional timer service and the full TimerServiceImpl share
		// TimerServiceImplCBP.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ejb3.timerservice.NonFunctionalTimerService",
						"org.jboss.as.ejb3.timerservice.TimerServiceImpl"
				},
				new TimerServiceImplCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.DeploymentResourceSupport",
				new DeploymentResourceSupportCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.msc.inject.RetainingInjector",
				new RetainingInjectorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.CacheDependenciesProcessor",
				new CacheDependenciesProcessorCBP()
		);
		// The same class under ee.component and ee.component.deployers; the trailing comma adds no
		// element.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ee.component.EEModuleInitialProcessor",
						"org.jboss.as.ee.component.deployers.EEModuleInitialProcessor",
				},
				new EEModuleInitialProcessorCBP()
		);
		// Two package layouts again, sharing one processor instance.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ee.component.ModuleJndiBindingProcessor",
                        "org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor",
				},
				new ModuleJndiBindingProcessorCBP()
		);
		// The anonymous $1 is registered only under the deployers package name, not under the
		// ee.component layout listed above.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.deployers.ModuleJndiBindingProcessor$1",
				new ModuleJndiBindingProcessorClassDescriptionTraversalCBP()
		);

		// Resource-root indexing, the composite index processor and the Jandex Index together make
		// up the EJB-mode indexing group.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.annotation.ResourceRootIndexer",
				new ResourceRootIndexerCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.annotation.CompositeIndexProcessor",
				new CompositeIndexProcessorCBP()
		);
		// The only processor in this file configured through withDuplicatePatchingProtection;
		// Index is also in the implicit-import list.
		integration.addIntegrationProcessor(
				"org.jboss.jandex.Index",
				new IndexCBP().withDuplicatePatchingProtection()
		);
		// The ee.structure aggregation processor and the deployer chain handler.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.structure.ComponentAggregationProcessor",
				new ComponentAggregationProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.DeployerChainAddHandler",
				new DeployerChainAddHandlerCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.jsf.deployment.JSFManagedBeanProcessor",
				new JSFManagedBeanProcessorCBP()
		);
		// VFSUtils is also listed among the implicit imports.
		integration.addIntegrationProcessor(
				"org.jboss.vfs.VFSUtils",
				new VFSUtilsCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.reflect.InstallReflectionIndexProcessor",
				new InstallReflectionIndexProcessorCBP()
		);
		// Receives the shared JrDeploymentUnitHolder.IMPLEMENT object instead of a new processor,
		// the only registration in either batch whose processor is not built with new at the call
		// site. JrDeploymentUnitHolder is also in the implicit-import list.
		integration.addIntegrationProcessor(
				"org.jboss.as.server.deployment.reflect.DeploymentClassIndex",
				JrDeploymentUnitHolder.IMPLEMENT
		);
		// Anonymous $1 inside WebComponentInstantiator; its binary name follows the compile order
		// of that class's anonymous classes.
		integration.addIntegrationProcessor(
				"org.jboss.as.web.deployment.component.WebComponentInstantiator$1",
				new WebComponentInstantiator1CBP()
		);
		// ModuleDeployment is also in the implicit-import list.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.ModuleDeployment",
				new ModuleDeploymentCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.DeploymentRepositoryProcessor",
				new DeploymentRepositoryProcessorCBP()
		);
		// Only the nested form of the field-injection interceptor is registered, whereas the
		// lifecycle interceptor below lists both the nested and the top-level names.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ManagedReferenceFieldInjectionInterceptorFactory$ManagedReferenceFieldInjectionInterceptor",
				new ManagedReferenceFieldInjectionInterceptorCBP()
		);
		// WildFly 8.2.1 has the interceptor as a top-level class, no longer nested in its factory.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ee.component.ManagedReferenceLifecycleMethodInterceptorFactory$ManagedReferenceLifecycleMethodInterceptor",
						"org.jboss.as.ee.component.ManagedReferenceLifecycleMethodInterceptor"
				},
				new ManagedReferenceLifecycleMethodInterceptorCBP()
		);
		// Anonymous $1 inside SessionBeanHomeProcessor.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.SessionBeanHomeProcessor$1",
				new SessionBeanHomeProcessorCBP()
		);
		// Undertow deployment service and processor, the Undertow-side counterparts of the
		// org.jboss.as.web targets in patchBase.
		integration.addIntegrationProcessor(
				"org.wildfly.extension.undertow.deployment.UndertowDeploymentService",
				new UndertowDeploymentServiceCBP()
		);
		integration.addIntegrationProcessor(
				"org.wildfly.extension.undertow.deployment.UndertowDeploymentProcessor",
				new UndertowDeploymentProcessorCBP()
		);
		// One processor covers the servlet container initializer processor in both the Undertow
		// extension and the older web subsystem package.
		integration.addIntegrationProcessor(
				new String[] {
						"org.wildfly.extension.undertow.deployment.ServletContainerInitializerDeploymentProcessor",
						"org.jboss.as.web.deployment.ServletContainerInitializerDeploymentProcessor"
				},
				new ServletContainerInitializerDeploymentProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.DiscoveryRegistrationProcessor",
				new DiscoveryRegistrationProcessorCBP()
		);
		// The nested managed-reference class of ComponentRegistry.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.ComponentRegistry$ComponentManagedReference",
				new ComponentRegistryComponentManagedReferenceCBP()
		);

		// WebComponentProcessor in both the Undertow extension and the older web package.
		integration.addIntegrationProcessor(
				new String[] {
						"org.wildfly.extension.undertow.deployment.WebComponentProcessor",
						"org.jboss.as.web.deployment.component.WebComponentProcessor"
				},
				new WebComponentProcessorCBP()
		);
		// Stateful session components and their instance interceptor.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.stateful.StatefulSessionComponent",
				new StatefulSessionComponentCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.stateful.StatefulComponentInstanceInterceptor",
				new StatefulComponentInstanceInterceptorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.deployment.processors.EjbManagementDeploymentUnitProcessor",
				new EjbManagementDeploymentUnitProcessorCBP()
		);
		// The interceptor that associates non-pooled EJB component instances.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.interceptors.NonPooledEJBComponentInstanceAssociatingInterceptor",
				new NonPooledEJBComponentInstanceAssociatingInterceptorCBP()
		);
		// From here through the Endpoint registration, targets belong to web services: the AS
		// webservices model and deployers, Undertow's DeploymentImpl, the CXF stack, the endpoint
		// registry and the SPI Endpoint.
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.metadata.model.AbstractDeployment",
				new AbstractDeploymentCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.deployment.AbstractDeploymentModelBuilder",
				new AbstractDeploymentModelBuilderCBP()
		);
		// Undertow's servlet DeploymentImpl, which is also in the implicit-import list along with
		// several other io.undertow.servlet types.
		integration.addIntegrationProcessor(
				"io.undertow.servlet.core.DeploymentImpl",
				new DeploymentImplCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.EndpointServiceDeploymentAspect",
				new EndpointServiceDeploymentAspectCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.AspectDeploymentProcessor",
				new AspectDeploymentProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.wsf.stack.cxf.metadata.MetadataBuilder",
				new MetadataBuilderCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.service.EndpointService",
				new EndpointServiceCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.ws.common.management.DefaultEndpointRegistry",
				new DefaultEndpointRegistryCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.AbstractIntegrationProcessorJAXWS",
				new AbstractIntegrationProcessorJAXWSCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.injection.InjectionDeploymentAspect$InjectionAwareInstanceProvider",
				new InjectionAwareInstanceProviderCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.WSIntegrationProcessorJAXWS_HANDLER",
				new WSIntegrationProcessorJAXWS_HANDLERCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.webservices.deployers.WSIntegrationProcessorJAXWS_POJO",
				new WSIntegrationProcessorJAXWS_POJOCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.wsf.stack.cxf.CXFServletExt",
				new CXFServletExtCBP()
		);
		// The SPI Endpoint, which is also listed among the implicit imports together with
		// EndpointState and EndpointType.
		integration.addIntegrationProcessor(
				"org.jboss.wsf.spi.deployment.Endpoint",
				new EndpointCBP()
		);
		// EJBComponent and EJBComponentDescription close out the EJB component group; the base
		// batch only handles their creation service.
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.EJBComponent",
				new EJBComponentCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ejb3.component.EJBComponentDescription",
				new EJBComponentDescriptionCBP()
		);
		// TimerTask under the timerservice package and its task subpackage share one processor.
		integration.addIntegrationProcessor(
				new String[] {
						"org.jboss.as.ejb3.timerservice.TimerTask",
						"org.jboss.as.ejb3.timerservice.task.TimerTask"
				},
				new TimerTaskCBP()
		);
		// The abstract EE annotation processor and the module class description.
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.metadata.AbstractEEAnnotationProcessor",
				new AbstractEEAnnotationProcessorCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.as.ee.component.EEModuleClassDescription",
				new EEModuleClassDescriptionCBP()
		);
		// Three EJB client classes: proxy information, client context and proxy interceptor
		// information.
		integration.addIntegrationProcessor(
				"org.jboss.ejb.client.EJBProxyInformation",
				new EJBProxyInformationCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.ejb.client.EJBClientContext",
				new EJBClientContextCBP()
		);
		integration.addIntegrationProcessor(
				"org.jboss.ejb.client.EJBProxyInterceptorInformation",
				new EJBProxyInterceptorInformationCBP()
		);
	}

	/**
	 * Creates the integration that preinit shares between both batches and seeds it with fully
	 * qualified class names before any processor is added. The list mixes library and server types
	 * (Jandex, VFS, JBoss Modules, invocation, MSC, EE components, deployment, web services
	 * metadata, Undertow servlet) with this plugin's own helper classes under
	 * org.zeroturnaround.javarebel.jboss7.
	 */
	private IntegrationWithImplicitImport getIntegrationWithImplicitImport() {
		// The trailing comma after the last entry is permitted in a Java array initializer and
		// adds no element.
		final String[] list = new String[] {
				"org.jboss.jandex.ClassInfo",
				"org.jboss.jandex.Index",
				"org.jboss.jandex.AnnotationInstance",
				"org.jboss.vfs.VFS",
				"org.jboss.vfs.VirtualFile",
				"org.jboss.vfs.VFSUtils",
				"org.jboss.modules.Module",
				"org.jboss.invocation.ContextClassLoaderInterceptor",
				"org.jboss.invocation.Interceptor",
				"org.jboss.invocation.InterceptorContext",
				"org.jboss.invocation.Interceptors",
				"org.jboss.invocation.InterceptorFactory",
				"org.jboss.invocation.ImmediateInterceptorFactory",
				"org.jboss.msc.value.ImmediateValue",
				"org.jboss.msc.service.Dependency",
				"org.jboss.msc.service.OptionalDependency",
				"org.jboss.msc.service.OptionalDependencyImpl",
				"org.jboss.msc.service.ServiceName",
				"org.jboss.msc.service.ServiceRegistrationImpl",
				"org.jboss.msc.service.ServiceRegistry",
				"org.jboss.msc.service.ServiceControllerImpl",
				"org.jboss.as.ee.component.Attachments",
				"org.jboss.as.ee.component.BasicComponent",
				"org.jboss.as.ee.component.BasicComponentInstance",
				"org.jboss.as.ee.component.Component",
				"org.jboss.as.ee.component.ComponentConfiguration",
				"org.jboss.as.ee.component.ComponentDescription",
				"org.jboss.as.ee.component.ComponentInstance",
				"org.jboss.as.ee.component.EEApplicationDescription",
				"org.jboss.as.ee.component.EEModuleClassDescription",
				"org.jboss.as.ee.component.EEModuleDescription",
				"org.jboss.as.ee.component.ManagedReferenceMethodInterceptor",
				"org.jboss.as.ee.component.ViewConfigurator",
				"org.jboss.as.ee.component.ViewDescription",
				"org.jboss.as.ee.component.interceptors.InvocationType",
				"org.jboss.as.ejb3.component.EJBComponentCreateService",
				"org.jboss.as.ejb3.deployment.EjbDeploymentInformation",
				"org.jboss.as.ejb3.deployment.ModuleDeployment",
				"org.jboss.as.naming.util.NamingUtils",
				"org.jboss.as.server.deployment.AttachmentKey",
				"org.jboss.as.server.deployment.DeploymentPhaseContext",
				"org.jboss.as.server.deployment.DeploymentUnit",
				"org.jboss.as.server.deployment.DeploymentUnitProcessor",
				"org.jboss.as.server.deployment.DeploymentUtils",
				"org.jboss.as.server.deployment.Phase",
				"org.jboss.as.server.deployment.module.ResourceRoot",
				"org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex",
				"org.jboss.as.server.deployment.reflect.ClassIndex",
				"org.jboss.as.webservices.metadata.model.AbstractEndpoint",
				"org.jboss.as.webservices.util.WSAttachmentKeys",
				"org.jboss.wsf.spi.deployment.Endpoint",
				"org.jboss.wsf.spi.deployment.EndpointState",
				"org.jboss.wsf.spi.deployment.EndpointType",
				"org.jboss.wsf.spi.deployment.WSFServlet",
				"org.jboss.metadata.web.jboss.JBossServletMetaData",
				"org.jboss.metadata.web.jboss.JBossWebMetaData",
				"org.jboss.metadata.web.spec.EmptyRoleSemanticType",
				"org.jboss.metadata.web.spec.FilterMappingMetaData",
				"org.jboss.metadata.web.spec.FilterMetaData",
				"org.jboss.metadata.web.spec.HttpMethodConstraintMetaData",
				"org.jboss.metadata.web.spec.MultipartConfigMetaData",
				"org.jboss.metadata.web.spec.ServletMappingMetaData",
				"org.jboss.metadata.javaee.spec.ParamValueMetaData",
				"org.jboss.metadata.javaee.spec.SecurityRoleRefMetaData",
				"org.wildfly.extension.requestcontroller.ControlPointService",
				"io.undertow.servlet.Servlets",
				"io.undertow.servlet.core.DeploymentImpl",
				"io.undertow.servlet.core.ManagedServlets",
				"io.undertow.servlet.core.ManagedFilters",
				"io.undertow.servlet.api.ServletInfo",
				"io.undertow.servlet.api.SecurityInfo",
				"io.undertow.servlet.api.FilterInfo",
				"io.undertow.servlet.api.ServletSecurityInfo",
				"io.undertow.servlet.api.HttpMethodSecurityInfo",
				"org.zeroturnaround.javarebel.jboss7.base.Jboss7Util",
				"org.zeroturnaround.javarebel.jboss7.base.JrDeploymentReflectionIndex",
				"org.zeroturnaround.javarebel.jboss7.base.JrInitialContextHolder",
				"org.zeroturnaround.javarebel.jboss7.base.JrOrderedItemContainer",
				"org.zeroturnaround.javarebel.jboss7.base.ViewUtils",
				"org.zeroturnaround.javarebel.jboss7.reloader.EndpointSpec",
				"org.zeroturnaround.javarebel.jboss7.reloader.JaxwsReloader",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrReRegister",
				"org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrConcurrentClassLoader",
				"org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnitHolder",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrDeploymentUnitProcessorUtil",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrEJBComponentDescription",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrServiceController",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrServiceRegistration",
				"org.zeroturnaround.javarebel.jboss7.ejb.JrStateCleaner",
				"org.zeroturnaround.javarebel.jboss7.reloader.service.ServiceAwait",
				"org.zeroturnaround.javarebel.jboss7.reloader.JBoss7Reloader",
		};
		// The list is attached before the integration is returned, so it is already present on the
		// object for every later addIntegrationProcessor call.
		IntegrationWithImplicitImport integration = new IntegrationWithImplicitImport();
		integration.addImplicidImports(list);
		return integration;
	}

	/**
	 * The plugin applies only when the class resource for org.jboss.modules.Main is found through
	 * the given resource source; the class loader argument is not consulted.
	 */
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		return crs.getClassResource("org.jboss.modules.Main") != null;
	}

	/**
	 * Returns null, as getWebsite does; no author is given.
	 */
	public String getAuthor() {
		return null;
	}

	/**
	 * An HTML list-item fragment rather than plain text.
	 */
	public String getDescription() {
		return "<li>Supports adding new EJBs on the fly, altering existing EJB interfaces and injecting new @EJB fields.</li>";
	}

	/**
	 * The same text that follows rebel. in the three configuration keys of this class.
	 */
	public String getId() {
		return "jboss7_plugin";
	}

	public String getName() {
		return "JBoss7 Plugin";
	}

	public String getWebsite() {
		return null;
	}
}
