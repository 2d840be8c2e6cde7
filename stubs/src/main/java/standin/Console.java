/*
 * Stand-in for the Paper server: the console that starts the plug-in in the stand-in server and
 * lets a person play it by typing, or by piping in a file of lines. Each line is echoed as
 * "> line"; then come the messages, menus, dialogs, sidebar and tab-list changes players see.
 *
 * java -jar stubs/target/paper-standin-1.0.0.jar [--legacy | --paper-1.20 | --folia] [--run DIR] target/cyrito-1.0.0.jar
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;

public final class Console {
    private static final String HELP = "lines: join <name> [op] | quit <name> | as <name> | /<command> | console <command> | chat <text>"
            + " | give <material> [amount] | hold <slot> | inv | click <slot> [right|shift] | close | press <n> [key=value ...]"
            + " | pause | place <material> <x> <y> <z> | break <x> <y> <z> | use <x> <y> <z> [sneak] | move <x> <y> <z>"
            + " | damage <name> <amount> [by <name>] | kill <name> [by <name>] | respawn | tick <n> | stop";

    private final StandInServer server;
    private StandInPlayer current;
    private boolean stopped;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer.Mode mode = StandInServer.Mode.PAPER;
        Path run = Path.of("run");
        Path jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--legacy" -> mode = StandInServer.Mode.LEGACY;
                case "--paper-1.20" -> mode = StandInServer.Mode.PAPER_1_20;
                case "--folia" -> mode = StandInServer.Mode.FOLIA;
                case "--run" -> run = Path.of(args[++i]);
                default -> jar = Path.of(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("usage: java -jar paper-standin.jar [--legacy | --paper-1.20 | --folia] [--run DIR] <plug-in jar>");
            System.exit(2);
        }
        StandInServer server;
        try {
            server = StandInServer.start(mode, jar, run, System.out::println);
        } catch (IOException refused) {
            System.out.println(refused.getMessage());
            System.exit(1);
            return;
        }
        Console console = new Console(server);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) console.run(line);
        if (!console.stopped) console.run("stop");
    }

    /** Runs one line, then the tasks it made due, then prints what changed on players' screens. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#") || stopped) return;
        server.out("> " + line);
        try {
            execute(line);
        } catch (RuntimeException ex) {
            server.out("! " + ex.getMessage());
        }
        if (stopped) return;
        server.drain();
        for (var player : server.getOnlinePlayers()) ((StandInPlayer) player).flush();
    }

    public StandInPlayer current() {
        return current;
    }

    private void execute(String line) {
        if (line.startsWith("/")) {
            player().performCommand(line.substring(1));
            return;
        }
        String[] w = line.split(" +");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> current = server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(named(w[1]));
            case "as" -> current = named(w[1]);
            case "console" -> server.dispatch(server.console(), line.substring("console".length()).strip());
            case "chat" -> player().chat(line.substring("chat".length()).strip());
            case "give" -> player().give(material(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "hold" -> player().hold(Integer.parseInt(w[1]));
            case "inv" -> player().printInventory();
            case "click" -> player().click(Integer.parseInt(w[1]), w.length < 3 ? ClickType.LEFT
                    : w[2].equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : ClickType.RIGHT);
            case "close" -> player().closeInventory();
            case "press" -> player().press(Integer.parseInt(w[1]), inputs(w));
            case "pause" -> player().pause();
            case "place" -> player().place(material(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "break" -> player().breakBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            case "use" -> player().use(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), w.length > 4 && w[4].equalsIgnoreCase("sneak"));
            case "move" -> player().moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "damage" -> named(w[1]).damage(Double.parseDouble(w[2]), w.length > 4 ? named(w[4]) : null);
            case "kill" -> named(w[1]).kill(w.length > 3 ? named(w[3]) : null);
            case "respawn" -> player().respawn();
            // Game time moves only when this line is typed, whereas a real server ticks twenty
            // times a second on its own.
            case "tick" -> server.tick(Long.parseLong(w[1]));
            case "stop" -> {
                stopped = true;
                server.stop();
                server.out("Server stopped");
            }
            default -> server.out("? " + HELP);
        }
    }

    private StandInPlayer player() {
        if (current == null || !current.isOnline()) throw new IllegalStateException("No current player: join <name> or as <name> first");
        return current;
    }

    private StandInPlayer named(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    private static Map<String, String> inputs(String[] words) {
        Map<String, String> inputs = new LinkedHashMap<>();
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            int split = word.indexOf('=');
            if (split > 0) inputs.put(word.substring(0, split), word.substring(split + 1));
        }
        return inputs;
    }
}
