package com.qualanex.dsnnulltransformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cpw.mods.modlauncher.api.ITransformer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class ServiceTest {

    private static final String LIVING_ENTITY = "net.minecraft.world.entity.LivingEntity";
    private static final Path MODS = Path.of("mods");

    @TempDir
    Path dir;
    private final String classPath = System.getProperty("java.class.path");

    @AfterEach
    void restore() throws IOException {
        System.setProperty("java.class.path", classPath);
        DsnnullEnvironment.setDedicatedServer(false);
        Files.deleteIfExists(MODS.resolve("extra.jar"));
        Files.deleteIfExists(MODS);
    }

    @Test
    void launchTargetDecidesDedicatedServer() {
        Map<String, Boolean> cases = new HashMap<>();
        cases.put("forgeserver", true);
        cases.put("forgeclient", false);
        cases.put("forgeclientserver", false);
        cases.put(null, false);
        cases.forEach((target, dedicated) -> {
            targets(target, dir.toString());
            assertEquals(dedicated, DsnnullEnvironment.isDedicatedServer(), String.valueOf(target));
        });
    }

    @Test
    void oneTransformerTargetsConcreteClassesFromClassPathAndMods() throws IOException {
        write("a/Zombie", Opcodes.ACC_PUBLIC, w -> {});
        write("a/Walker", Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT, w -> {});
        write("a/Kind", Opcodes.ACC_ENUM, w -> {});
        write("a/Tag", Opcodes.ACC_ANNOTATION | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT, w -> {});
        write("com/qualanex/dsnnulltransformer/Own", Opcodes.ACC_PUBLIC, w -> {});
        write("org/apache/Lib", Opcodes.ACC_PUBLIC, w -> {});
        write("a/mixin/Hook", Opcodes.ACC_PUBLIC, w -> {});
        write("a/ZombieMixin", Opcodes.ACC_PUBLIC, w -> {});
        write("a/Zombie$1", 0, w -> {});
        Files.createDirectories(MODS);
        jar(MODS.resolve("extra.jar"), "b/Husk", null);

        assertEquals(Set.of("a.Zombie", "b.Husk", LIVING_ENTITY), targets("forgeserver", dir.toString()));
    }

    @Test
    void skipsConnectorBridgeAndFabricJars() throws IOException {
        String path = String.join(File.pathSeparator,
                jar(dir.resolve("connector-lib.jar"), "c/One", null),
                jar(dir.resolve("fabric.jar"), "c/Two", "fabric.mod.json"),
                jar(dir.resolve("plain.jar"), "c/Three", "BridgeData.txt"),
                jar(dir.resolve("good.jar"), "c/Four", "data.txt"));

        assertEquals(Set.of("c.Four", LIVING_ENTITY), targets("forgeserver", path));
    }

    @Test
    void dropsClientOnlyClassesOnDedicatedServerOnly() throws IOException {
        write("a/client/Screen", Opcodes.ACC_PUBLIC, w -> {});
        write("a/Hud", Opcodes.ACC_PUBLIC,
                w -> w.visitField(Opcodes.ACC_PUBLIC, "game", "Lnet/minecraft/client/Minecraft;", null, null));
        write("a/Marked", Opcodes.ACC_PUBLIC,
                w -> w.visitAnnotation("Lnet/minecraftforge/api/distmarker/OnlyIn;", false));
        write("a/Plain", Opcodes.ACC_PUBLIC, w -> {});

        assertEquals(Set.of("a.Plain", LIVING_ENTITY), targets("forgeserver", dir.toString()));
        assertEquals(Set.of("a.client.Screen", "a.Hud", "a.Marked", "a.Plain", LIVING_ENTITY),
                targets("forgeclient", dir.toString()));
    }

    private static Set<String> targets(String launchTarget, String classPath) {
        System.setProperty("java.class.path", classPath);
        DSNNullTransformationService service = new DSNNullTransformationService();
        service.initialize(key -> Optional.ofNullable(launchTarget));
        List<? extends ITransformer<?>> transformers = service.transformers();
        assertEquals(1, transformers.size());
        return transformers.get(0).targets().stream()
                .map(ITransformer.Target::className)
                .collect(Collectors.toSet());
    }

    private void write(String name, int access, Consumer<ClassWriter> members) throws IOException {
        Path file = dir.resolve(name + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, classFile(name, access, members));
    }

    private static String jar(Path file, String className, String otherEntry) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            if (otherEntry != null) {
                out.putNextEntry(new JarEntry(otherEntry));
            }
            out.putNextEntry(new JarEntry(className + ".class"));
            out.write(classFile(className, Opcodes.ACC_PUBLIC, w -> {}));
        }
        return file.toString();
    }

    private static byte[] classFile(String name, int access, Consumer<ClassWriter> members) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, access, name, null, "java/lang/Object", null);
        members.accept(writer);
        writer.visitEnd();
        return writer.toByteArray();
    }
}
