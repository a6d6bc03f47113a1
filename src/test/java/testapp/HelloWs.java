package testapp;

import javax.jws.WebService;

/** A JAX-WS POJO endpoint that changes after deploy. */
@WebService
public class HelloWs {
  public String greet() {
    return "Hello";
  }
}
