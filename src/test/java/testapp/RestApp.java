package testapp;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/** A JAX-RS application as deployed. */
@ApplicationPath("v1")
public class RestApp extends Application {
}
