// Stands in for the device's OpenGL ES 1.0 driver (the GL10 a GLSurfaceView hands its renderer),
// which Robolectric has none of: every call does nothing and returns 0, false or null, except
// glGenTextures(n, int[], offset), which fills in increasing texture ids.
package com.syvavex.stubs;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class NoOpGL10 implements InvocationHandler {
    private int lastTextureId;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                new NoOpGL10());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                if (args.length == 3 && args[1] instanceof int[]) {
                    int[] ids = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++)
                        ids[(Integer) args[2] + i] = ++lastTextureId;
                }
                return null;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "NoOpGL10";
            default:
                Class<?> type = method.getReturnType();
                // The default value of a primitive type (0, false), boxed; null for objects and void.
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }
}
