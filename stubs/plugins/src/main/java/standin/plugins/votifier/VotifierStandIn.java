// Stand-in for the Votifier plug-in: the plug-in named "Votifier". Instead of a network listener for
// server list sites, votes come from vote(..) or the console command; each fires VotifierEvent.
package standin.plugins.votifier;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.net.InetAddress;
import java.time.Instant;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.common.StandInCommand;

/** Command: {@code /testvote <username> <service>}. */
public final class VotifierStandIn extends JavaPlugin {

    /** Stand-in: a vote arrives for the user from the site; fires VotifierEvent on this thread. */
    public Vote vote(String username, String service) {
        Vote vote = new Vote(service, username, InetAddress.getLoopbackAddress().getHostAddress(),
                String.valueOf(Instant.now().getEpochSecond()));
        new VotifierEvent(vote).callEvent();
        return vote;
    }

    @Override
    public void onEnable() {
        StandInCommand.register(this, "testvote", "Stand-in Votifier: a vote arrives",
                new StandInCommand("/testvote <username> <service>") {
                    @Override
                    protected void run(CommandSender sender, String[] args) {
                        if (args.length < 2) {
                            throw usage();
                        }
                        sender.sendMessage("Received " + vote(args[0], args[1]));
                    }
                });
    }
}
