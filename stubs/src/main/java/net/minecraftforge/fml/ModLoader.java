// Stand-in for Forge's mod loader and event bus: finds each mod by its META-INF/mods.toml, constructs its @Mod class,
// registers the static @SubscribeEvent methods of its @Mod.EventBusSubscriber classes by event type, and posts events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final Map<Class<?>, List<Method>> LISTENERS = new HashMap<>();
    private static final List<String> MOD_IDS = new ArrayList<>();

    private ModLoader() {
    }

    /** The ids of the loaded mods, in load order. */
    public static List<String> modIds() {
        return Collections.unmodifiableList(MOD_IDS);
    }

    public static synchronized void loadMods(Dist dist) throws IOException, ReflectiveOperationException {
        if (!MOD_IDS.isEmpty()) {
            return;
        }
        Language.loadNamespace("minecraft");
        for (URL descriptor : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
            String modId;
            try (InputStream input = descriptor.openStream()) {
                // Only the first modId in the file counts; Forge reads every mods entry in the
                // descriptor.
                Matcher matcher = MOD_ID.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                if (!matcher.find()) {
                    continue;
                }
                modId = matcher.group(1);
            }
            MOD_IDS.add(modId);
            Language.loadNamespace(modId);
            List<String> modClasses = new ArrayList<>();
            List<String> subscribers = new ArrayList<>();
            scan(descriptor, modClasses, subscribers);
            for (String subscriber : subscribers) {
                Class<?> type = Class.forName(subscriber);
                Mod.EventBusSubscriber annotation = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (annotation != null && Arrays.asList(annotation.value()).contains(dist)) {
                    register(type);
                }
            }
            ModLoadingContext.get().setActiveMod(modId);
            for (String modClass : modClasses) {
                Class<?> type = Class.forName(modClass);
                // Every @Mod class beside the descriptor is constructed, whatever id its
                // annotation names; Forge matches the annotation's id to the entry in mods.toml.
                if (type.isAnnotationPresent(Mod.class)) {
                    // Only a public no-argument constructor is used; Forge can also pass the mod's
                    // loading context to its constructor.
                    type.getConstructor().newInstance();
                }
            }
            ModLoadingContext.get().setActiveMod(null);
        }
    }

    /** Posts an event to its listeners; true when one of them cancelled it (returned true). */
    public static boolean post(Object event) {
        // Listeners run in the order they were registered, with no priorities; getDeclaredMethods
        // gives no fixed order within one class, and Forge's bus orders listeners by priority.
        for (Method listener : LISTENERS.getOrDefault(event.getClass(), List.of())) {
            Mod.EventBusSubscriber subscriber = listener.getDeclaringClass().getAnnotation(Mod.EventBusSubscriber.class);
            ModLoadingContext.get().setActiveMod(subscriber.modid());
            try {
                if (Boolean.TRUE.equals(listener.invoke(null, event))) {
                    return true;
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            } catch (InvocationTargetException exception) {
                throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
            } finally {
                ModLoadingContext.get().setActiveMod(null);
            }
        }
        return false;
    }

    private static void register(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                LISTENERS.computeIfAbsent(method.getParameterTypes()[0], ignored -> new ArrayList<>()).add(method);
            }
        }
    }

    // Reads the class files beside the descriptor as bytes, so that no class (a mixin above all) is loaded to look at it.
    private static void scan(URL descriptor, List<String> modClasses, List<String> subscribers) throws IOException {
        URI uri = URI.create(descriptor.toString().substring(0, descriptor.toString().length() - "META-INF/mods.toml".length()));
        Path root = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/") : Path.of(uri);
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
                // A class also matches when its bytes merely mention a descriptor, which is why
                // loadMods checks the annotation again after loading it; Forge reads annotations
                // with a class scanner instead.
                if (bytes.contains(MOD_DESCRIPTOR)) {
                    modClasses.add(name);
                }
                if (bytes.contains(SUBSCRIBER_DESCRIPTOR)) {
                    subscribers.add(name);
                }
            }
        }
    }
}
