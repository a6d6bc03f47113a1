package testapp;

import javax.ws.rs.Path;

/** A resource that can't be instantiated. */
@Path("abstract")
public abstract class AbstractHello {
}
