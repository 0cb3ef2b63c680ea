package net.lorletix.quests.command;

import java.util.List;

import net.lorletix.quests.QuestsCore;
import net.lorletix.quests.core.command.CommandCtx;
import net.lorletix.quests.core.command.ShadowCommand;

/**
 * {@code /sqanswer <token> <yes|no>} — the click target the prompt buttons run. A token the prompt
 * service does not accept gets the expired-button notice.
 */
public final class AnswerCommand extends ShadowCommand {

    public AnswerCommand(QuestsCore core) {
        super(core, "sqanswer");
        description("Answers ShadowQuests questions (used by the buttons)");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // Without a token there is no question to answer, so the command does nothing and sends no
        // message.
        String token = ctx.str(0);
        if (token == null) {
            return;
        }
        // Only "yes", in any case, counts as yes. A missing or different second argument answers
        // no.
        boolean yes = "yes".equalsIgnoreCase(ctx.str(1, "no"));
        if (!core.prompts().answer(ctx.sender(), token, yes)) {
            // No pending question accepted this answer.
            ctx.msg("common.button.expired");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of(); // Internal: nobody tab-completes a one-shot token.
    }
}
