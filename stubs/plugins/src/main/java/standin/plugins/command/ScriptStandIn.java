// Stand-in for the ShadowCommand plug-in: the plug-in named "ShadowCommand" registering the
// net.lorletix.command.api.ShadowCommandAPI service (the stand-in script engine).
package standin.plugins.command;

import java.util.List;

import net.lorletix.command.api.ShadowCommandAPI;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/**
 * Command: {@code /scmd set <player> <var> <value>}, {@code /scmd test <player> <expression>},
 * {@code /scmd run <player> <line>}, {@code /scmd resolve <player> <text>}.
 */
public final class ScriptStandIn extends JavaPlugin {

    private ScriptEngine engine;

    /** Stand-in: the engine this plug-in registered. */
    public ScriptEngine engine() {
        return engine;
    }

    @Override
    public void onEnable() {
        engine = new ScriptEngine(this);
        getServer().getServicesManager().register(ShadowCommandAPI.class, engine, this, ServicePriority.Normal);
        StandInCommand.register(this, "scmd", "Stand-in ShadowCommand: variables, conditions, scripts",
                new StandInCommand("/scmd set <player> <var> <value> | test|run|resolve <player> <text>", "set",
                        "test", "run", "resolve") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        String action = action(args, 3);
                        switch (action) {
                            case "set" -> {
                                engine.set(args[1], args[2], rest(args, 3));
                                sender.sendMessage(args[1] + ": " + args[2] + " = " + rest(args, 3));
                            }
                            case "test" -> sender.sendMessage(String.valueOf(
                                    engine.test(online(args[1]), rest(args, 2))));
                            case "run" -> sender.sendMessage(engine.run(online(args[1]), List.of(rest(args, 2)))
                                    ? "Done" : "Failed");
                            case "resolve" -> sender.sendMessage(engine.resolve(online(args[1]), rest(args, 2)));
                            default -> throw usage();
                        }
                    }
                });
    }
}
