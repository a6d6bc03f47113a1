package testapp;

import javax.ws.rs.ApplicationPath;

/** The annotation of RestApp after the change. */
@ApplicationPath("v2")
public class RestAppV2 {
}
