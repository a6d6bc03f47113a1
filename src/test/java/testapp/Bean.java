package testapp;

/** A CDI bean. */
public class Bean {
  public String greet() {
    return "bean";
  }
}
