// Stand-in for Minecraft's ServerPlayer: keeps the messages shown to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    private final List<String> messages = new ArrayList<>();

    public ServerPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    // displayClientMessage(Component, boolean actionBar)
    public void m_5661_(Component message, boolean actionBar) {
        // actionBar is ignored here, whereas Minecraft uses it to choose the action bar or chat.
        messages.add(message.getString());
    }

    public List<String> getMessages() {
        return messages;
    }
}
