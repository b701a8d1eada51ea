/*
 * Wraps Firebase components so that each named component's factory runs inside a FirebaseTrace
 * section. processRegistrar returns the registrar's components in their original order, putting a
 * wrapped copy in place of each named one.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

    // Runs the original factory inside a trace section named after the component
    private static Object createTraced(String name, Component component, ComponentContainer container) {
        // popTrace sits in finally so the trace stack stays balanced even when the factory throws.
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }
    
    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> registrars = new ArrayList<>();
        for (Component component : registrar.getComponents()) {
            Component<?> tracedComponent = null;
            String name = component.getName();
            if (name != null) {
                // The lambda holds the original component, so createTraced calls the unwrapped
                // factory and never itself.
                tracedComponent = component.withFactory(container -> createTraced(name, component, container));
            }
            // Components without a name pass through unchanged.
            registrars.add(tracedComponent != null ? tracedComponent : component);
        }
        return registrars;
    }
}
