package testapp;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/** A JAX-RS resource that appears after deploy. */
@Path("hello")
public class Hello {
  @GET
  public String get() {
    return "hello";
  }
}
