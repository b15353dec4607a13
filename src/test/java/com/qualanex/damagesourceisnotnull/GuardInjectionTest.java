package com.qualanex.damagesourceisnotnull;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualanex.dsnnulltransformer.DSNNullTransformationService;
import com.qualanex.dsnnulltransformer.DamageSourceMethodHelper;

import cpw.mods.modlauncher.api.ITransformer;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

class GuardInjectionTest {

    public static class Zombie extends LivingEntity {
        public Zombie() {}

        public Zombie(DamageSource spawnedBy) {}

        public DamageSource attack(DamageSource source) {
            return source;
        }

        public String both(DamageSource first, long pad, DamageSource second) {
            return first.getMsgId() + "+" + second.getMsgId();
        }

        public static DamageSource scaled(double factor, DamageSource source) {
            return source;
        }
    }

    public static class Husk extends Zombie {
        @Override
        public DamageSource attack(DamageSource source) {
            return source;
        }
    }

    /** Left out of the targets by its name. */
    public static class ZombieMixin extends Zombie {
        @Override
        public DamageSource attack(DamageSource source) {
            return source;
        }
    }

    public static class Rock {
        public DamageSource hit(DamageSource source) {
            return source;
        }
    }

    private static ITransformer<ClassNode> transformer;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void handOut() {
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", "test-classes");
        DSNNullTransformationService service = new DSNNullTransformationService();
        service.initialize(key -> Optional.empty());
        System.setProperty("java.class.path", classPath);
        transformer = (ITransformer<ClassNode>) service.transformers().get(0);
    }

    @Test
    void nullSourceReachesTheBodyAsGeneric() throws Exception {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        transform(Zombie.class).accept(writer);
        byte[] bytes = writer.toByteArray();
        Class<?> zombie = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
        Object entity = zombie.getConstructor().newInstance();

        DamageSource seen = (DamageSource) zombie.getMethod("attack", DamageSource.class).invoke(entity, (Object) null);
        assertEquals("generic", seen.getMsgId());
        assertEquals("generic+generic", zombie.getMethod("both", DamageSource.class, long.class, DamageSource.class)
                .invoke(entity, null, 1L, null));
    }

    @Test
    void onlyListedLivingEntitiesChange() throws IOException {
        assertEquals(1, guards(transform(Husk.class), "attack"));
        assertEquals(0, guards(transform(ZombieMixin.class), "attack"));
        assertEquals(0, guards(transform(Rock.class), "hit"));
    }

    @Test
    void skipsMethodsWithoutAnEntityOrABodyToGuard() throws IOException {
        ClassNode zombie = transform(Zombie.class);
        assertEquals(0, guards(zombie, "<init>"));
        assertEquals(0, guards(zombie, "scaled"));
        for (int flag : new int[] {Opcodes.ACC_ABSTRACT, Opcodes.ACC_NATIVE, Opcodes.ACC_BRIDGE, Opcodes.ACC_SYNTHETIC}) {
            ClassNode node = read(Zombie.class);
            method(node, "attack").access |= flag;
            assertEquals(0, guards(transformer.transform(node, null), "attack"), "flag " + flag);
        }
    }

    @Test
    void slotsAreLocalVariableSlotsAndGuardsAreNotRepeated() throws IOException {
        ClassNode zombie = read(Zombie.class);
        assertEquals(List.of(2), DamageSourceMethodHelper.findDamageSourceParameterSlots(method(zombie, "scaled")));
        assertEquals(List.of(1, 4), DamageSourceMethodHelper.findDamageSourceParameterSlots(method(zombie, "both")));

        transformer.transform(zombie, null);
        transformer.transform(zombie, null);
        assertEquals(2, guards(zombie, "both"));
    }

    private static ClassNode transform(Class<?> cls) throws IOException {
        return transformer.transform(read(cls), null);
    }

    private static ClassNode read(Class<?> cls) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(cls.getName()).accept(node, 0);
        return node;
    }

    private static MethodNode method(ClassNode node, String name) {
        return node.methods.stream().filter(m -> m.name.equals(name)).reduce((a, b) -> b).orElseThrow();
    }

    private static int guards(ClassNode node, String name) {
        int count = 0;
        for (MethodNode m : node.methods) {
            for (AbstractInsnNode insn : m.instructions) {
                if (m.name.equals(name) && insn instanceof MethodInsnNode call && call.name.equals("guard")) {
                    count++;
                }
            }
        }
        return count;
    }
}
