/*
 * Rebuilds an EJB view's runtime objects after its component or view class is reloaded. Hierarchy
 * reload listeners on both classes set a dirty flag. reloadView first asks the reloader to check
 * both classes, which can fire those listeners, and rebuilds only if the flag is then set. The
 * rebuild reloads the configuration, service, component view, instance factory and every
 * registered view instance, in that order. A thread-local flag lets isReloading report the rebuild
 * to code on the same thread.
 */
package org.zeroturnaround.javarebel.jboss7.reloader;

import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jboss7.base.JrDefaultViewInstanceFactory;
import org.zeroturnaround.javarebel.jboss7.base.JrViewInstance;
import org.zeroturnaround.javarebel.jboss7.ejb.JrComponentView;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewConfiguration;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;

public class ViewServiceReloader {

	private static final Logger log = LoggerFactory.getLogger("JBoss7");

	private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

	private final JrViewService viewService;
	private final JrViewConfiguration viewConfiguration;
	private final JrDefaultViewInstanceFactory viewInstanceFactory;
	private final Set<JrViewInstance> viewInstances = WeakUtil.<JrViewInstance>createWeakHashSet();

	private final Class<?> componentClass;
	private final Class<?> viewClass;

	private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter() {

		@Override
		public void onClassEvent(int eventType, Class<?> klass) throws Exception {
			dirty = true;
		}
	};

	/**
	 * Volatile because the listener may set it on a different thread than the one calling
	 * reloadView.
	 */
	private volatile boolean dirty;

	/**
	 * @param viewService always JrViewService
	 * @param viewConfiguration always JrViewConfiguration
	 * @param viewClass - e.g. interface org.ee.gallery.service.interceptor.Single
	 */
	public ViewServiceReloader(JrViewService viewService, JrViewConfiguration viewConfiguration, Class<?> viewClass) {
		this.viewService = viewService;
		this.viewConfiguration = viewConfiguration;
		componentClass = viewService.jrGetComponentClass();
		this.viewClass = viewClass;
		Object viewInstanceFactory = viewService.jrGetViewInstanceFactory();
		if (viewInstanceFactory instanceof JrDefaultViewInstanceFactory) {
			this.viewInstanceFactory = (JrDefaultViewInstanceFactory)viewInstanceFactory;
		} else {
			// Left null when the service's factory is not a JrDefaultViewInstanceFactory; the
			// factory step of doReloadView is then skipped.
			this.viewInstanceFactory = null;
		}
		// mark dirty whenever the component or view class hierarchy is reloaded
		ReloaderFactory.getInstance().addHierarchyReloadListener(componentClass, cel.weak);
		ReloaderFactory.getInstance().addHierarchyReloadListener(viewClass, cel.weak);
	}

	public boolean reloadView() {
		// Runs pending class reloads first so their listeners set dirty before it is read.
		checkAndReload();
		if (dirty) {
			doReloadView();
			return true;
		}
		return false;
	}

	private void doReloadView() {
		final StopWatch sw = log.createStopWatch("ViewServiceReloader#doReloadView");
		reloading.set(true);
		try {
			log.info("Reloading view {} of component {}", viewClass, componentClass);
			// Cleared before the steps run, so a class event arriving during the rebuild marks the
			// view dirty again for the next call.
			dirty = false;
			if (viewConfiguration != null) {
				viewConfiguration.reload();
			}
			viewService.reload();

			JrComponentView view = viewService.jrGetView();
			if (view != null) {
				view.reload();
			}
			if (viewInstanceFactory != null) {
				viewInstanceFactory.jrReload(viewClass);
			}
			for (JrViewInstance viewInstance : viewInstances) {
				viewInstance.jrReload();
			}
		} finally {
			// Removed in finally so the thread does not keep reporting isReloading after a failed
			// rebuild.
			reloading.remove();
			sw.stop();
		}
	}

	public void registerViewInstance(Object viewInstance) {
		if (viewInstance instanceof JrViewInstance) {
			viewInstances.add((JrViewInstance)viewInstance);
		}
	}

	private void checkAndReload() {
		Reloader reloader = ReloaderFactory.getInstance();
		reloader.checkAndReload(componentClass);
		reloader.checkAndReload(viewClass);
	}

	public static boolean isReloading() {
		return reloading.get() != null;
	}

}
