package org.zeroturnaround.javarebel.jboss7;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

import starter.PatchingClassLoader;
import starter.ServerRunner;
import starter.Settings;

/**
 * With rebel.enable_test_hacks, the metrics collector's scrape and supplier methods are made
 * synchronized. The collector isn't in WildFly 8.2.1 (nor is the processor registered without the flag,
 * see RegistrationTest): a class of its name with those methods is made here and loaded as the agent would.
 */
@RunWith(ServerRunner.class)
@Settings({ "rebel.enable_test_hacks=true" })
public class MetricsTestHackTest {
  @Test
  public void collectorScrapeAndSupplierChangesLockTheCollector() throws Exception {
    String name = "org.wildfly.extension.microprofile.metrics.PrometheusCollector";
    CtClass collector = new ClassPool(true).makeClass(name);
    collector.addMethod(CtNewMethod.make("public java.util.List collect() { return null; }", collector));
    collector.addMethod(CtNewMethod.make("public void addMetricFamilySampleSupplier(Object metric, Object supplier) {}", collector));
    collector.addMethod(CtNewMethod.make("public void removeMetricFamilySampleSupplier(Object metric) {}", collector));
    collector.addMethod(CtNewMethod.make("public java.util.List describe() { return null; }", collector));
    File dir = Files.createTempDirectory("metrics").toFile();
    collector.writeFile(dir.getPath());

    Class<?> patched = new PatchingClassLoader(new URL[] { dir.toURI().toURL() }, ServerRunner.loader()).loadClass(name);

    Set<String> synchronizedMethods = new TreeSet<String>();
    for (Method m : patched.getDeclaredMethods()) {
      if (Modifier.isSynchronized(m.getModifiers())) {
        synchronizedMethods.add(m.getName());
      }
    }
    assertEquals("[addMetricFamilySampleSupplier, collect, removeMetricFamilySampleSupplier]", synchronizedMethods.toString());
  }
}
