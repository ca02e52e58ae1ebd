package org.apache.felix.ipojo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the component container's instance manager (the host's). Registered fields keep
 * their values in a map; the entry and exit callbacks have no handler to call here.
 */
public class InstanceManager implements ComponentInstance {
    private final Set<String> registredFields;

    private final Set<String> registredMethods;

    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * @param registredFields the names of the fields whose values live here, or null
     * @param registredMethods the ids of the methods whose entry and exit are reported, or null
     */
    public InstanceManager(final Set<String> registredFields, final Set<String> registredMethods) {
        this.registredFields = registredFields;
        this.registredMethods = registredMethods;
    }

    public Set<String> getRegistredFields() {
        return registredFields;
    }

    public Set<String> getRegistredMethods() {
        return registredMethods;
    }

    public Object getterCallback(final String fieldName) {
        return values.get(fieldName);
    }

    public void setterCallback(final String fieldName, final Object value) {
        values.put(fieldName, value);
    }

    /**
     * Does nothing in this stub, unlike iPOJO, whose instance manager passes a method's entry and
     * exit on to the handlers that intercept it.
     */
    public void entryCallback(final String methodId) {
    }

    public void exitCallback(final String methodId, final Object result) {
    }
}
