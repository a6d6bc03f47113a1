package testapp;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/** A JAX-RS provider that appears after deploy. */
@Provider
public class HelloProvider implements ContextResolver<String> {
  public String getContext(Class<?> type) {
    return "hello";
  }
}
