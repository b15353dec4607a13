// Stand-in for the host: Minecraft's living entity, concrete here so that a run can create one.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;

public class LivingEntity {

    private final DamageSources damageSources = new DamageSources();
    private DamageSource lastDamageSource;

    public DamageSources damageSources() {
        return damageSources;
    }

    public void hurt(DamageSource source, float amount) {
        // The game reads the source before anything else, so a null source fails here.
        source.getMsgId();
        lastDamageSource = source;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }
}
