// Stand-in for Minecraft's Level: its side, its players and its game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class Level {
    private final boolean clientSide;
    private final List<Player> players = new ArrayList<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    // isClientSide()
    public boolean m_5776_() {
        return clientSide;
    }

    // players()
    public List<Player> m_6907_() {
        return players;
    }

    // getPlayerByUUID(UUID)
    public Player m_46003_(UUID id) {
        return players.stream().filter(player -> player.m_20148_().equals(id)).findFirst().orElse(null);
    }

    // getGameTime()
    public long m_46467_() {
        return gameTime;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    /**
     * Time moves only when set here, whereas Minecraft advances game time every server tick.
     */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
