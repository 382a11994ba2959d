/*
 * Finds Iris at runtime through reflection and reports whether it is drawing its shadow pass.
 * initialize must run first; until it succeeds, isRenderingShadowPass returns false.
 */
package com.mivolia.framesmap3d.client.map;

import com.mivolia.framesmap3d.FramesMap3D;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Map3DShaderCompat {
    private static Object irisApi;
    private static Method isRenderingShadowPass;

    private Map3DShaderCompat() {
    }

    public static void initialize() {
        try {
            final Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = apiClass.getMethod("getInstance").invoke(null);
            isRenderingShadowPass = apiClass.getMethod("isRenderingShadowPass");
            FramesMap3D.LOGGER.info("Enabled Iris shader compatibility for 3D map meshes.");
        } catch (final ClassNotFoundException irisNotInstalled) {
            return;
        } catch (final LinkageError | ReflectiveOperationException exception) {
            FramesMap3D.LOGGER.warn(
                    "Iris is installed, but its shader compatibility API could not be initialized. "
                            + "3D maps may not render correctly with shaders.",
                    exception);
        }
    }

    public static boolean isRenderingShadowPass() {
        if (irisApi == null || isRenderingShadowPass == null) {
            return false;
        }
        try {
            return (boolean) isRenderingShadowPass.invoke(irisApi);
        } catch (final InvocationTargetException | IllegalAccessException exception) {
            return false;
        }
    }

}
