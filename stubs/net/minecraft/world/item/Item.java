// Stand-in for Minecraft's Item: identified through ForgeRegistries.ITEMS.
package net.minecraft.world.item;

public class Item {
}
