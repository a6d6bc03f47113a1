/*
 * Records, per deployment unit and deployment name, the JAX-WS service short names seen so far, so
 * that a registration made during a reload can report whether it brought new services. The static
 * methods reach each application's own JaxwsReloader through JBoss7Reloader.getApplication and
 * lock on the class, as resetDeployments does, so the maps change only under that lock.
 * addEndpoints and hasEndpoints work on the application's web deployment instead of these maps.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss7.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.ejb.JrEndpoint;
import org.zeroturnaround.javarebel.jboss7.ejb.JrJaxwsDeployment;

public class JaxwsReloader {

	private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

	/** deployment unit -> deployment name -> deployment info. */
	private final Map<Object, Map<String, DeploymentInfo>> jaxwsDeployments = new IdentityHashMap<Object, Map<String, DeploymentInfo>>();

	public static synchronized boolean hasEndpoints(JrDeploymentUnit deploymentUnit) {
		DeployedApplication app = JBoss7Reloader.getApplication(deploymentUnit);
		// True only when the application is known and its web deployment for this unit is a
		// JrJaxwsDeployment.
		return app != null && app.getWebDeployment(deploymentUnit) instanceof JrJaxwsDeployment;
	}

	public static synchronized void addEndpoints(JrDeploymentUnit deploymentUnit, List<EndpointSpec> endpoints) {
		DeployedApplication app = JBoss7Reloader.getApplication(deploymentUnit);
		if (app == null) {
			return;
		}
		JrJaxwsDeployment deployment = (JrJaxwsDeployment)app.getWebDeployment(deploymentUnit);
		if (deployment == null) {
			log.trace("deployment not registered for " + deploymentUnit);
			return;
		}
		try {
			log.trace("setting jaxws servlets to " + endpoints);
			// Any Throwable from the deployment is logged and swallowed, so the caller never sees
			// a failed sync.
			deployment.jrAddEndpoints(endpoints);
		} catch (Throwable t) {
			log.error("failed to sync jaxws endpoints", t);
		}
	}

	public void resetDeployments() {
		// the lock of the static registerDeployment, which fills the maps
		synchronized (JaxwsReloader.class) {
		for (Map<String, DeploymentInfo> map : jaxwsDeployments.values()) {
			for (DeploymentInfo di : map.values()) {
				// Clearing the flags makes the next registration during a reload report only names
				// added after this reset.
				di.hasNewServices = false;
			}
		}
		}
	}

	/**
	 * @param deploymentUnit DeploymentUnit
	 * @param deploymentName - usually the archive name, e.g. 'jaxws-ssb.jar'
	 * @param endpoints
	 * @return false if the application is unknown; while a reload is in progress, true only if new endpoints were
	 *         registered; otherwise true.
	 */
	public static synchronized boolean registerDeployment(Object deploymentUnit, String deploymentName, List<JrEndpoint> endpoints) {
		DeployedApplication app = JBoss7Reloader.getApplication(deploymentUnit);
		if (app == null) {
			return false;
		}
		JaxwsReloader reloader = app.getJaxwsReloader();

		Map<String, DeploymentInfo> map = reloader.jaxwsDeployments.get(deploymentUnit);
		if (map == null) {
			map = new HashMap<String, DeploymentInfo>();
			reloader.jaxwsDeployments.put(deploymentUnit, map);
		}
		DeploymentInfo info = map.get(deploymentName);

		// A first registration always records its endpoints, and a repeat one outside a reload
		// returns true and changes nothing. Example: after a reset, re-registering A and B during
		// a reload adds nothing and returns false, while A, B and C returns true.
		if (info == null) {
			info = new DeploymentInfo();
			map.put(deploymentName, info);
		} else if (!JBoss7Reloader.isReloadInProgress(deploymentUnit)) {
			return true;
		}

		for (JrEndpoint ep : endpoints) {
			if (info.services.add(ep.getShortName())) {
				// mark as dirty
				info.hasNewServices = true;
			}
		}

		if (JBoss7Reloader.isReloadInProgress(deploymentUnit)) {
			return info.hasNewServices;
		}
		return true;
	}

	private static class DeploymentInfo {

		final Set<String> services = new HashSet<String>();
		boolean hasNewServices = false;
	}
}
