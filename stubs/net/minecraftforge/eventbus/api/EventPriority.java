// Stand-in for Forge's EventPriority: listeners run in this order, HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    /**
     * This has only two of Forge's five levels.
     */
    HIGHEST, NORMAL
}
