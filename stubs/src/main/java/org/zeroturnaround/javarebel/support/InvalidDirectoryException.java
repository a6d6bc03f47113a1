/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.support;

public class InvalidDirectoryException extends RuntimeException {
  public InvalidDirectoryException(String message) {
    super(message);
  }
}
