// Stand-in for the ShadowControl plug-in: the plug-in named "ShadowControl" registering the
// net.lorletix.control.api.SuiteControl service.
package standin.plugins.control;

import net.lorletix.control.api.SuiteControl;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Command: {@code /control publish <id> <version>}, {@code /control list}. */
public final class ControlStandIn extends JavaPlugin {

    private final MemorySuiteControl control = new MemorySuiteControl();

    /** Stand-in: the control this plug-in registered. */
    public MemorySuiteControl control() {
        return control;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(SuiteControl.class, control, this, ServicePriority.Normal);
        StandInCommand.register(this, "control", "Stand-in ShadowControl: suite versions",
                new StandInCommand("/control publish <id> <version> | /control list", "publish", "list") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        switch (action(args, 1)) {
                            case "publish" -> {
                                if (args.length < 3) {
                                    throw usage();
                                }
                                control.publish(args[1], args[2]);
                                sender.sendMessage(args[1] + " " + args[2] + " published; update available: "
                                        + control.updateAvailable(args[1]));
                            }
                            case "list" -> {
                                StringBuilder out = new StringBuilder("Suite:");
                                for (String id : control.installedIds()) {
                                    out.append(' ').append(id).append(' ').append(control.versionOf(id));
                                }
                                sender.sendMessage(out.toString());
                            }
                            default -> throw usage();
                        }
                    }
                });
    }
}
