/*
 * Refreshes, through reflection, the interceptor chains held by an EJB view instance after its
 * view service has been rebuilt. For each method in the instance's interceptor map, it takes the
 * matching chained factory from the service and collects the interceptors held by immediate
 * factories. It then swaps only the authorization interceptor into, or out of, the existing chain.
 * Fields are read and written by their declared names on the object's own class. If a class lacks
 * one of those fields, the resulting exception ends the whole update and is logged.
 */
package org.zeroturnaround.javarebel.jboss7.base;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss7.ejb.JrViewService;

public class ViewUtils {

    private static final Logger log = LoggerFactory.getLogger("JBoss7-EJB");

    /**
     * Only a service that implements JrViewService is used; with any other service the
     * interceptors stay as they are.
     */
    public static void updateInterceptors(Object viewInstance, Object service) {
        if (service instanceof JrViewService) {
            try {
                JrViewService jrService = (JrViewService) service;
                // The lookups below use a HashMap copy of the service's factory map, keyed by the
                // same Method objects as the instance's map.
                Map<Method, Object> viewInterceptorFactories = new HashMap<Method, Object>(jrService.getViewInterceptorFactories());

                Map<Method, Object> viewInterceptors = (Map<Method, Object>) getField(viewInstance, "viewInterceptors");
                for (Map.Entry<Method, Object> entry : viewInterceptors.entrySet()) {
                    Method m = entry.getKey();
                    Object chainedInterceptorFactories = viewInterceptorFactories.get(m);
                    // Methods without a factory entry keep their current chain unchanged.
                    if (chainedInterceptorFactories == null) {
                        log.warn("Viw interceptor factory not found for {}.", m);
                        continue;
                    }
                    Object interceptorFactoriesArray = getField(chainedInterceptorFactories, "interceptorFactories");
                    // The factory array may be of any component type; toArrayList boxes each
                    // element into a plain list.
                    ArrayList<Object> interceptorFactories = toArrayList(interceptorFactoriesArray);
                    ArrayList<Object> immediateInterceptors = extractImmediateInterceptors(interceptorFactories);

                    Object chainedInterceptor = entry.getValue();
                    List<Object> interceptors = extractInterceptorsFromChainedInterceptor(chainedInterceptor);

                    // The merge keeps the existing chain and changes only its authorization
                    // interceptor.
                    List<Object> newInterceptors = mergeInterceptors(interceptors, immediateInterceptors);

                    replaceInterceptorsInChainedInterceptor(chainedInterceptor, newInterceptors);
                }
            } catch (Exception e) {
                // The first failure stops the loop, so chains already rewritten stay rewritten and
                // later ones keep their old interceptors.
                log.warn("Failed to update view interceptors.", e);
            }
        }
        viewInstance.toString();
    }

    /**
     * Accepts the chain's interceptors stored either as a List or as an array. Any other type
     * yields an empty list. A List is returned as is, with no copy; mergeInterceptors copies it
     * before changing anything.
     */
    private static List<Object> extractInterceptorsFromChainedInterceptor(Object chainedInterceptor) throws Exception {
        Object interceptorsData = getField(chainedInterceptor, "interceptors");
        if (interceptorsData instanceof List) {
            return (List<Object>) interceptorsData;
        } else if (interceptorsData.getClass().isArray()) {
            return toArrayList(interceptorsData);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Writes the chain back in the same shape as the declared field. An array field gets a new
     * array of its declared component type, and each element must be assignable to that type or
     * Array.set throws. Any other field type receives the list object itself.
     */
    private static void replaceInterceptorsInChainedInterceptor(Object chainedInterceptor, List<Object> interceptors) throws Exception {
        Field field = chainedInterceptor.getClass().getDeclaredField("interceptors");
        if (field.getType().isArray()) {
            Class<?> componentType = field.getType().getComponentType();
            Object array = Array.newInstance(componentType, interceptors.size());
            int i = 0;
            for (Object o : interceptors) {
                Array.set(array, i++, o);
            }
            setField(chainedInterceptor, "interceptors", array);
        } else {
            setField(chainedInterceptor, "interceptors", interceptors);
        }
    }

    /**
     * Works on a copy of baseInterceptors and matches classes by exact class name, so subclasses
     * do not match. For example, with base [A, SecCtx, Auth, B] and a new Auth' present, the
     * result is [A, SecCtx, Auth', B]. With no Auth' present, the result is [A, SecCtx, B].
     */
    private static List<Object> mergeInterceptors(List<Object> baseInterceptors, List<Object> newInterceptors) {
        List<Object> result = new ArrayList<Object>(baseInterceptors);

        int oldAuthorizationInterceptorPos = getIndexOfClass(baseInterceptors, "org.jboss.as.ejb3.security.AuthorizationInterceptor");
        int newAuthorizationInterceptorPos = getIndexOfClass(newInterceptors, "org.jboss.as.ejb3.security.AuthorizationInterceptor");

        if (oldAuthorizationInterceptorPos >= 0 && newAuthorizationInterceptorPos >= 0) {
            result.set(oldAuthorizationInterceptorPos, newInterceptors.get(newAuthorizationInterceptorPos));
        }
        if (oldAuthorizationInterceptorPos >= 0 && newAuthorizationInterceptorPos == -1) {
            result.remove(oldAuthorizationInterceptorPos);
        }
        // For example, base [A, SecCtx, B] gives SecCtx at index 1, so Auth' goes in at index 2:
        // [A, SecCtx, Auth', B]. Without SecCtx the index is -1, so Auth' goes to the front of a
        // non-empty list. An empty list, or SecCtx in the last position, leads to an append at the
        // end.
        if (oldAuthorizationInterceptorPos == -1 && newAuthorizationInterceptorPos >= 0) {
            int securityInterceptorPos = getIndexOfClass(result, "org.jboss.as.ejb3.security.SecurityContextInterceptor");
            if (securityInterceptorPos + 1 < result.size()) {
                result.add(securityInterceptorPos + 1, newInterceptors.get(newAuthorizationInterceptorPos));
            } else {
                result.add(newInterceptors.get(newAuthorizationInterceptorPos));
            }
        }

        return result;
    }

    /**
     * Only factories whose class name exactly matches ImmediateInterceptorFactory contribute their
     * interceptor field. All other factory types are skipped. Order follows the factory sequence.
     */
    private static ArrayList<Object> extractImmediateInterceptors(Iterable<Object> interceptorFactories) throws Exception {
        ArrayList<Object> result = new ArrayList<Object>();
        for (Object o : interceptorFactories) {
            if ("org.jboss.invocation.ImmediateInterceptorFactory".equals(o.getClass().getName())) {
                result.add(getField(o, "interceptor"));
            }
        }
        return result;
    }

    /**
     * Array.get boxes primitive elements, so this works for primitive arrays as well as object
     * arrays.
     */
    private static ArrayList<Object> toArrayList(Object array) {
        int len = Array.getLength(array);
        ArrayList<Object> list = new ArrayList<Object>(len);
        for (int i = 0; i < len; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    /**
     * getDeclaredField does not search superclasses, so a field inherited from a parent class
     * causes NoSuchFieldException.
     */
    private static Object getField(Object o, String fieldName) throws Exception {
        Field f = o.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setField(Object o, String fieldName, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Returns the index of the first element whose exact class name matches, or -1 if none does.
     */
    private static int getIndexOfClass(List<Object> list, String className) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass().getName().equals(className)) {
                return i;
            }
        }
        return -1;
    }


}
