// Stand-in for Paper's API: only the members the plug-in uses.
package org.bukkit;

import net.kyori.adventure.key.Key;

import standin.item.StandInSound;

/** A vanilla sound event (an interface of constants since Paper 1.21.3). */
public interface Sound extends Keyed, net.kyori.adventure.sound.Sound.Type {

    Sound BLOCK_CHEST_OPEN = StandInSound.of("block.chest.open");
    Sound BLOCK_NOTE_BLOCK_BASS = StandInSound.of("block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_CHIME = StandInSound.of("block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_HARP = StandInSound.of("block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_PLING = StandInSound.of("block.note_block.pling");
    Sound ENTITY_ENDERMAN_TELEPORT = StandInSound.of("entity.enderman.teleport");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = StandInSound.of("entity.experience_orb.pickup");
    Sound ENTITY_ITEM_PICKUP = StandInSound.of("entity.item.pickup");
    Sound ENTITY_PLAYER_LEVELUP = StandInSound.of("entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = StandInSound.of("entity.villager.no");
    Sound ENTITY_VILLAGER_YES = StandInSound.of("entity.villager.yes");
    Sound ITEM_BOOK_PAGE_TURN = StandInSound.of("item.book.page_turn");
    Sound UI_BUTTON_CLICK = StandInSound.of("ui.button.click");
    Sound UI_TOAST_CHALLENGE_COMPLETE = StandInSound.of("ui.toast.challenge_complete");

    @Override
    default Key key() {
        return getKey();
    }
}
