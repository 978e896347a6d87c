// Stand-in for Minecraft 1.21 (host, not served by any registry): the saved server list (ServerList).
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The multiplayer server list in {@code <gameDir>/servers.dat}. The stand-in keeps it as JSON:
 * {@code [{"name": ..., "ip": ..., "autoRecording": true|false}, ...]} ("autoRecording" left out
 * when unset).
 */
public class class_641 {
    private static final Logger LOG = LoggerFactory.getLogger("ServerList");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final class_310 client;
    private final List<class_642> servers = new ArrayList<>();

    public class_641(class_310 client) {
        this.client = client;
    }

    /** loadFile: replaces the entries with the file's; a missing file gives an empty list. */
    public void method_2981() {
        servers.clear();
        File file = file();
        if (!file.isFile()) {
            return;
        }
        try {
            JsonArray arr = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                class_642 info = new class_642(o.get("name").getAsString(), o.get("ip").getAsString(),
                        class_642.class_8678.field_45611);
                if (o.has("autoRecording")) {
                    info.replaymod$autoRecording = o.get("autoRecording").getAsBoolean();
                }
                servers.add(info);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Couldn't load server list", e);
        }
    }

    /** saveFile: writes the entries through a temporary file. */
    public void method_2987() {
        JsonArray arr = new JsonArray();
        for (class_642 info : servers) {
            JsonObject o = new JsonObject();
            o.addProperty("name", info.field_3752);
            o.addProperty("ip", info.field_3761);
            if (info.replaymod$autoRecording != null) {
                o.addProperty("autoRecording", info.replaymod$autoRecording);
            }
            arr.add(o);
        }
        File file = file();
        try {
            File tmp = new File(file.getParentFile(), "servers.dat_tmp");
            Files.writeString(tmp.toPath(), GSON.toJson(arr), StandardCharsets.UTF_8);
            // This replaces the file without the servers.dat_old backup that Minecraft keeps.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error("Couldn't save server list", e);
        }
    }

    /** tryFind(address): the entry with this exact address, or null. */
    public class_642 method_44295(String address) {
        for (class_642 info : servers) {
            if (info.field_3761.equals(address)) {
                return info;
            }
        }
        return null;
    }

    private File file() {
        return new File(client.field_1697, "servers.dat");
    }
}
