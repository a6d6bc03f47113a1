package org.zeroturnaround.javarebel.jboss7.ejb;

/**
 * Defines methods for setting and getting a re-register flag.
 */
public interface JrReRegister {

  /**
   * The value set here is what shouldRegister returns.
   */
  public void setRegister(boolean b);

  public boolean shouldRegister();

}
