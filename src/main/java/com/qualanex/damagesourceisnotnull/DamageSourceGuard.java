package com.qualanex.damagesourceisnotnull;

import com.qualanex.dsnnulltransformer.DsnnullTransformerMod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Called from the null check that the transformer adds to LivingEntity methods taking a
 * DamageSource.
 */
public final class DamageSourceGuard {

    /**
     * Returns the source as it is, or the entity's generic damage source in place of null.
     */
    public static DamageSource guard(LivingEntity entity, String methodTag, DamageSource source) {
        if (source != null) {
            return source;
        }
        DsnnullTransformerMod.LOGGER.warn(
                "[DSNNULL] null DamageSource in {}.{}, using generic",
                entity.getClass().getName(),
                methodTag
        );
        return entity.damageSources().generic();
    }

    private DamageSourceGuard() {}
}
