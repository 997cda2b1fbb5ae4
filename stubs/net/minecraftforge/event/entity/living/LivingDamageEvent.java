// Stand-in for Forge's LivingDamageEvent: damage is about to be applied to an entity.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class LivingDamageEvent extends LivingEvent {
    public LivingDamageEvent(Entity entity, DamageSource source, float amount) {
        super(entity, source, amount);
    }
}
