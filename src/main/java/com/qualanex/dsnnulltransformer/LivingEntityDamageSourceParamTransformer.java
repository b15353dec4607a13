/*
 * Rewrites targeted classes whose superclass chain reaches LivingEntity. At the start of each
 * eligible instance method it inserts a null check on every DamageSource parameter. On null, it
 * calls DamageSourceGuard.guard with the entity, the method name and the null value, then stores
 * the result back into that slot. transform filters classes, then methods through
 * DamageSourceMethodHelper, and adds one guard per slot unless an identical guard is already
 * present. Superclass names and subclass answers are cached in concurrent maps shared by all
 * transform calls.
 */
package com.qualanex.dsnnulltransformer;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class LivingEntityDamageSourceParamTransformer implements ITransformer<ClassNode> {

    private static final String LIVING_ENTITY_INTERNAL = "net/minecraft/world/entity/LivingEntity";
    private static final String GUARD_OWNER = "com/qualanex/damagesourceisnotnull/DamageSourceGuard";
    private static final String GUARD_DESC =
            "(Lnet/minecraft/world/entity/LivingEntity;Ljava/lang/String;Lnet/minecraft/world/damagesource/DamageSource;)Lnet/minecraft/world/damagesource/DamageSource;";

    private final Set<String> targetClasses;
    /**
     * Keyed by slash-separated internal name; records whether the chain reaches LivingEntity, so
     * each class is walked once.
     */
    private final Map<String, Boolean> livingSubclassCache = new ConcurrentHashMap<>();
    /**
     * Maps an internal name to its direct superclass; filled only when a superclass was found.
     */
    private final Map<String, String> superNameCache = new ConcurrentHashMap<>();

    public LivingEntityDamageSourceParamTransformer(Set<String> targetClasses) {
        this.targetClasses = Objects.requireNonNull(targetClasses);
    }

    @NotNull
    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Class nodes carry slash-separated internal names while targetClasses holds dotted names,
        // so the name is converted before the lookup.
        String cls = input.name.replace('/', '.');

        if (!targetClasses.contains(cls)) {
            return input;
        }

        // Being listed is not enough: a class outside the LivingEntity hierarchy is returned
        // untouched, since the injected code casts this to LivingEntity.
        if (!isLivingEntitySubclass(input)) {
            return input;
        }

        int patchedMethods = 0;

        for (MethodNode method : input.methods) {
            if (DamageSourceMethodHelper.shouldSkip(method)) {
                continue;
            }
            if (!DamageSourceMethodHelper.hasDamageSourceParameter(method)) {
                continue;
            }

            List<Integer> dsSlots = DamageSourceMethodHelper.findDamageSourceParameterSlots(method);
            if (dsSlots.isEmpty()) {
                continue;
            }

            boolean changed = false;
            for (int dsSlot : dsSlots) {
                // A method with two DamageSource parameters gets two guards, yet counts once if
                // any slot was newly patched; the method name becomes the tag string.
                if (injectDamageSourceGuard(method, dsSlot, method.name)) {
                    changed = true;
                }
            }

            if (changed) {
                patchedMethods++;
                DsnnullTransformerMod.LOGGER.debug(
                        "[DSNNULL-TF] Patched method {}{} in {}",
                        method.name,
                        method.desc,
                        cls
                );
            }
        }

        if (patchedMethods > 0) {
            DsnnullTransformerMod.LOGGER.info("[DSNNULL-TF] Patched {} methods in {}", patchedMethods, cls);
        }

        return input;
    }

    @NotNull
    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @NotNull
    @Override
    public Set<ITransformer.Target<ClassNode>> targets() {
        // Declares each target name to ModLauncher, which limits which classes are passed to
        // transform.
        return targetClasses.stream()
                .map(ITransformer.Target::targetClass)
                .collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public TargetType<ClassNode> getTargetType() {
        return TargetType.CLASS;
    }

    private boolean isLivingEntitySubclass(ClassNode input) {
        String start = input.name;
        Boolean cached = livingSubclassCache.get(start);
        if (cached != null) {
            return cached;
        }

        boolean result = computeIsLivingEntitySubclass(input);
        livingSubclassCache.put(start, result);
        return result;
    }

    private boolean computeIsLivingEntitySubclass(ClassNode input) {
        String cur = input.name;
        Set<String> visited = new HashSet<>();

        // visited stops the walk if a name repeats. The input's own superclass comes from the node
        // being transformed; ancestors are read through classloaders. Example: A extends B extends
        // LivingEntity checks A, then B via getSuperName, then matches LivingEntity, and
        // LivingEntity itself matches on the first step.
        while (cur != null && visited.add(cur)) {
            Boolean cached = livingSubclassCache.get(cur);
            // An ancestor that is already resolved decides the answer for this class too.
            if (cached != null) {
                return cached;
            }

            if (LIVING_ENTITY_INTERNAL.equals(cur)) {
                livingSubclassCache.put(input.name, true);
                return true;
            }

            String next = cur.equals(input.name)
                    ? input.superName
                    : getSuperName(cur);

            // Null means the chain ended at a class with no superclass, or an ancestor could not
            // be read; either way the class is treated as unrelated.
            if (next == null) {
                livingSubclassCache.put(input.name, false);
                return false;
            }
            cur = next;
        }

        livingSubclassCache.put(input.name, false);
        return false;
    }

    private String getSuperName(String internalName) {
        String cached = superNameCache.get(internalName);
        if (cached != null) {
            return cached;
        }

        String resourceName = internalName + ".class";

        // Loaders are tried in this order and the first one that supplies the .class resource
        // wins; null loaders are skipped.
        ClassLoader[] loaders = new ClassLoader[] {
                Thread.currentThread().getContextClassLoader(),
                this.getClass().getClassLoader(),
                ClassLoader.getSystemClassLoader()
        };

        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }

            // try-with-resources closes the stream, and any failure while opening or parsing falls
            // through to the next loader.
            try (InputStream in = loader.getResourceAsStream(resourceName)) {
                if (in == null) {
                    continue;
                }

                // Only the header's superclass name is used; a null result is returned but not
                // cached.
                ClassReader reader = new ClassReader(in);
                String superName = reader.getSuperName();
                if (superName != null) {
                    superNameCache.put(internalName, superName);
                }
                return superName;
            } catch (Throwable ignored) {
            }
        }

        // No loader had the resource, so the chain walk ends with false.
        return null;
    }

    /**
     * Returns false when the method already contains a guard call for this slot, so transforming the
     * same method again adds no second guard.
     */
    private static boolean injectDamageSourceGuard(MethodNode method, int damageSourceSlot, String methodTag) {
        if (alreadyPatched(method, damageSourceSlot)) {
            return false;
        }

        // if (source == null) source = DamageSourceGuard.guard((LivingEntity) this, methodTag, source);
        InsnList insn = new InsnList();
        LabelNode skip = new LabelNode();

        insn.add(new VarInsnNode(Opcodes.ALOAD, damageSourceSlot));
        // A non-null argument jumps straight past the guard, so only a null source reaches the
        // call.
        insn.add(new JumpInsnNode(Opcodes.IFNONNULL, skip));

        // Pushes this cast to LivingEntity, the tag string, then the still-null source, matching
        // the three parameters of GUARD_DESC.
        insn.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insn.add(new TypeInsnNode(Opcodes.CHECKCAST, LIVING_ENTITY_INTERNAL));
        insn.add(new LdcInsnNode(methodTag));
        insn.add(new VarInsnNode(Opcodes.ALOAD, damageSourceSlot));

        insn.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                GUARD_OWNER,
                "guard",
                GUARD_DESC,
                false
        ));

        // The returned DamageSource overwrites the parameter, so the rest of the method reads the
        // guarded value.
        insn.add(new VarInsnNode(Opcodes.ASTORE, damageSourceSlot));
        insn.add(skip);

        // The guard goes before the first opcode, after any leading labels, line numbers and
        // frames; a method with no opcodes gets it appended.
        AbstractInsnNode first = firstRealInsn(method);
        if (first != null) {
            method.instructions.insertBefore(first, insn);
        } else {
            method.instructions.add(insn);
        }

        return true;
    }

    /**
     * Matches owner, name, descriptor and opcode exactly, and the slot loaded just before the call.
     * A guard call with a different descriptor is not recognized.
     */
    private static boolean alreadyPatched(MethodNode method, int damageSourceSlot) {
        for (AbstractInsnNode insn : method.instructions) {
            // In injected code the ALOAD of the slot sits right before the call, which is how the
            // slot is matched.
            if (insn instanceof MethodInsnNode m
                    && m.getOpcode() == Opcodes.INVOKESTATIC
                    && GUARD_OWNER.equals(m.owner)
                    && "guard".equals(m.name)
                    && GUARD_DESC.equals(m.desc)
                    && m.getPrevious() instanceof VarInsnNode load
                    && load.var == damageSourceSlot) {
                return true;
            }
        }
        return false;
    }

    private static AbstractInsnNode firstRealInsn(MethodNode method) {
        AbstractInsnNode cur = method.instructions.getFirst();
        while (cur != null) {
            int type = cur.getType();
            if (type == AbstractInsnNode.FRAME
                    || type == AbstractInsnNode.LINE
                    || type == AbstractInsnNode.LABEL) {
                cur = cur.getNext();
                continue;
            }
            return cur;
        }
        return null;
    }
}
