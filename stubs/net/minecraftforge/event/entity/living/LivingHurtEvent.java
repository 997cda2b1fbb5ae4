// Stand-in for Forge's LivingHurtEvent: an entity is about to be hurt.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class LivingHurtEvent extends LivingEvent {
    public LivingHurtEvent(Entity entity, DamageSource source, float amount) {
        super(entity, source, amount);
    }
}
