package app.components;

import com.google.firebase.components.ComponentRegistrar;

import components.ComponentContainer;
import components.ComponentDescriptor;
import components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

    // Runs the original factory inside a trace section named after the component
    private static Object createTraced(String name, ComponentDescriptor component, ComponentContainer container) {
        try {
            ComponentTrace.begin(name);
            return component.getFactory().create(container);
        } finally {
            ComponentTrace.end();
        }
    }
    
    @Override
    public List<ComponentDescriptor<?>> process(ComponentRegistrar registrar) {
        List<ComponentDescriptor<?>> registrars = new ArrayList<>();
        // The output keeps the registrar's order and size, one entry per component.
        for (ComponentDescriptor component : registrar.getComponents()) {
            ComponentDescriptor<?> tracedComponent = null;
            String name = component.getName();
            // Only named components are wrapped; unnamed ones keep their own factory unchanged.
            if (name != null) {
                tracedComponent = component.withFactory(container -> createTraced(name, component, container));
            }
            registrars.add(tracedComponent != null ? tracedComponent : component);
        }
        return registrars;
    }
}
