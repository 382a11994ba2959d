// The stand-in launcher: a java agent that plays the part of Forge's launcher and has the real Mixin library
// apply the mixin config named by the mod's mods.toml to classes as they load.
package standin.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final String[] SKIPPED = {"java/", "jdk/", "sun/", "org/spongepowered/", "org/objectweb/asm/", "standin/launcher/"};

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // Always CLIENT here, whatever the game would run as; Forge's launcher sets the side from
        // the running dist.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration(mixinConfig());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        // Mixin's gotoPhase is not public, hence reflection; the environment jumps straight to
        // DEFAULT without the PREINIT and INIT steps a launcher takes.
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader == null || redefined != null || isSkipped(name)) {
                    return null;
                }
                try {
                    byte[] transformed = AgentMixinService.transformer().transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable exception) {
                    exception.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean isSkipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static String mixinConfig() throws IOException {
        try (InputStream input = ClassLoader.getSystemResourceAsStream("META-INF/mods.toml")) {
            if (input == null) {
                throw new IllegalStateException("No META-INF/mods.toml on the class path");
            }
            Matcher matcher = MIXIN_CONFIG.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IllegalStateException("mods.toml names no mixin config");
            }
            return matcher.group(1);
        }
    }
}
