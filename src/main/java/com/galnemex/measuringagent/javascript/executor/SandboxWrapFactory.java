package com.galnemex.measuringagent.javascript.executor;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Wraps the Java objects handed to scripts so that scripts cannot reach Java internals through
 * them: getClass() is hidden, so no script gets from an object to its Class, class loader or
 * reflection. Java strings, numbers and booleans are handed over as plain JavaScript values.
 */
public class SandboxWrapFactory extends WrapFactory
{
    public SandboxWrapFactory()
    {
        // Java strings, numbers and booleans reach scripts as JavaScript primitives instead of
        // wrapped Java objects.
        setJavaPrimitiveWrap(false);
    }

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType)
    {
        // Every object wrapped by this factory gets the filtered get below.
        return new SandboxNativeJavaObject(scope, javaObject, staticType);
    }

    private static class SandboxNativeJavaObject extends NativeJavaObject
    {
        private static final long serialVersionUID = 1L;

        SandboxNativeJavaObject(Scriptable scope, Object javaObject, Class<?> staticType)
        {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start)
        {
            // Both names must be hidden: Rhino offers getClass as the method and as the bean
            // property "class", and either leads to the Class object.
            if (name.equals("getClass") || name.equals("class")) {
                return NOT_FOUND;
            }
            return super.get(name, start);
        }
    }
}
