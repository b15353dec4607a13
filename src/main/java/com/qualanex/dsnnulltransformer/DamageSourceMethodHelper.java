/*
 * Static helpers the transformer uses to choose methods and find their DamageSource parameters. A
 * descriptor scan says whether any parameter has that type. A slot scan turns each such parameter
 * into its local-variable index. An access-flag test rules out methods that cannot take the guard.
 */
package com.qualanex.dsnnulltransformer;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

public final class DamageSourceMethodHelper {

    private static final String DAMAGE_SOURCE_DESC = "Lnet/minecraft/world/damagesource/DamageSource;";

    public static boolean hasDamageSourceParameter(MethodNode method) {
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (DAMAGE_SOURCE_DESC.equals(arg.getDescriptor())) {
                return true;
            }
        }
        return false;
    }

    public static List<Integer> findDamageSourceParameterSlots(MethodNode method) {
        List<Integer> result = new ArrayList<>();
        Type[] args = Type.getArgumentTypes(method.desc);
        // Slot 0 holds this in instance methods, so parameters start at 1, and long and double
        // take two slots each; for an instance method (String, long, DamageSource) the slots are
        // 1, 2 and 4, so the result is [4].
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;

        for (Type arg : args) {
            if (DAMAGE_SOURCE_DESC.equals(arg.getDescriptor())) {
                result.add(slot);
            }
            slot += arg.getSize();
        }
        return result;
    }

    /**
     * Skips methods with no body to patch (abstract, native), compiler-generated bridges and
     * synthetics, constructors and static initializers, and static methods, which have no entity
     * to hand the guard.
     */
    public static boolean shouldSkip(MethodNode method) {
        int access = method.access;
        return (access & Opcodes.ACC_ABSTRACT) != 0
                || (access & Opcodes.ACC_STATIC) != 0
                || (access & Opcodes.ACC_NATIVE) != 0
                || (access & Opcodes.ACC_BRIDGE) != 0
                || (access & Opcodes.ACC_SYNTHETIC) != 0
                || "<init>".equals(method.name)
                || "<clinit>".equals(method.name);
    }

    private DamageSourceMethodHelper() {}
}
