// Stand-in for Minecraft's Entity: a type, a level, an id and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // level()
    public Level m_9236_() {
        return level;
    }

    // getType()
    public EntityType<?> m_6095_() {
        return type;
    }

    // getUUID()
    public UUID m_20148_() {
        return uuid;
    }

    // distanceToSqr(Entity)
    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // discard()
    public void m_146870_() {
        // This only sets a flag, whereas Minecraft's discard also takes the entity out of its
        // level.
        removed = true;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean isRemoved() {
        return removed;
    }
}
