package org.jboss.as.controller.extension;

/**
 * Test support for org.zeroturnaround.javarebel.jboss7.BootedServer: the add handler of its extension.
 * The server initialises extensions in parallel at boot through initializeExtension (package-private,
 * hence this package), which would load the extension's module; here it runs the given Runnable.
 */
public class BootedServerExtensionAdd extends ExtensionAddHandler {
  private final Runnable initialize;

  public BootedServerExtensionAdd(ExtensionRegistry registry, Runnable initialize) {
    super(registry, true, true, false);
    this.initialize = initialize;
  }

  @Override
  void initializeExtension(String module) {
    initialize.run();
  }
}
