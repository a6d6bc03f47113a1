/* Stand-in for the class-reloading agent's SDK (the host can't be had): plain code doing the host's part only. */
package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalStack<T> {
  private final ThreadLocal<List<T>> stack = new ThreadLocal<List<T>>() {
    protected List<T> initialValue() {
      return new ArrayList<T>();
    }
  };

  public void push(T value) {
    stack.get().add(value);
  }

  public T pop() {
    List<T> list = stack.get();
    return list.isEmpty() ? null : list.remove(list.size() - 1);
  }

  public T peek() {
    List<T> list = stack.get();
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }
}
