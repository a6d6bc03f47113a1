/*
 * A filter whose methods all do nothing; because doFilter never calls chain.doFilter, a request it
 * filters goes no further.
 */
package testapp;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** A filter declared after deploy. */
public class HiFilter implements Filter {
  public void init(FilterConfig config) {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
  }

  public void destroy() {
  }
}
