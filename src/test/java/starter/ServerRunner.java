package starter;

import java.io.File;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.util.IntegrationWithImplicitImport;

/**
 * Runs a test class as the agent would see it: the plug-in is created, checked and preinit'ed in a
 * PatchingClassLoader over the plug-in and WildFly 8.2.1's module jars, and the test class itself is
 * loaded through that loader, so the server classes it touches come out patched. Surefire gives each
 * test class its own JVM (the plug-in's flags are fixed when its class initialises).
 */
public class ServerRunner extends BlockJUnit4ClassRunner {
  private static PatchingClassLoader loader;
  private static Plugin plugin;

  public ServerRunner(Class<?> testClass) throws Exception {
    super(load(testClass));
  }

  public static PatchingClassLoader loader() {
    return loader;
  }

  public static Plugin plugin() {
    return plugin;
  }

  private static Class<?> load(Class<?> testClass) throws Exception {
    Settings settings = testClass.getAnnotation(Settings.class);
    for (String setting : settings == null ? new String[0] : settings.value()) {
      int eq = setting.indexOf('=');
      System.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
    }
    File testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
    File classes = new File(testClasses.getParentFile(), "classes");
    loader = PatchingClassLoader.forServer(Arrays.asList(classes, testClasses), new File(System.getProperty("wildfly.home")));
    IntegrationWithImplicitImport.reset();
    plugin = (Plugin) loader.loadClass(Start.PLUGIN_CLASS).newInstance();
    if (!plugin.checkDependencies(loader, Start.resourceSource(loader))) {
      throw new InitializationError("plug-in not enabled");
    }
    plugin.preinit();
    return loader.loadClass(testClass.getName());
  }
}
