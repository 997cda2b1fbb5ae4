// Stand-in for Forge's LivingAttackEvent: an entity is about to be attacked.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class LivingAttackEvent extends LivingEvent {
    public LivingAttackEvent(Entity entity, DamageSource source, float amount) {
        super(entity, source, amount);
    }
}
