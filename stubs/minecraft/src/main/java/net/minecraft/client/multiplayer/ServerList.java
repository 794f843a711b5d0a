// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.Logger;

/** La liste des serveurs, lue de servers.dat dans le dossier du jeu et écrite là (NBT : une liste servers de name et ip). */
public class ServerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Un fichier absent laisse la liste vide ; un fichier illisible aussi, comme le jeu, qui l'inscrit au journal. */
    public void load() {
        servers.clear();
        try {
            CompoundTag tag = NbtIo.read(minecraft.gameDirectory.toPath().resolve("servers.dat"));
            if (tag != null) tag.getListOrEmpty("servers").compoundStream().map(ServerData::read).forEach(servers::add);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't load server list", e);
        }
    }

    /** Écrit d'abord un fichier temporaire, qui remplace ensuite servers.dat. */
    public void save() {
        try {
            ListTag list = new ListTag();
            for (ServerData s : servers) list.add(s.write());
            CompoundTag tag = new CompoundTag();
            tag.put("servers", list);
            Path dir = minecraft.gameDirectory.toPath();
            Path tmp = Files.createTempFile(dir, "servers", ".dat");
            NbtIo.write(tag, tmp);
            // Unlike the game's save, no servers.dat_old backup is kept.
            Files.move(tmp, dir.resolve("servers.dat"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("Couldn't save server list", e);
        }
    }

    /**
     * hidden is ignored and every server joins the one list, whereas the game keeps hidden servers
     * in a separate list.
     */
    public void add(ServerData server, boolean hidden) {
        servers.add(server);
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public void remove(ServerData server) {
        servers.remove(server);
    }
}
