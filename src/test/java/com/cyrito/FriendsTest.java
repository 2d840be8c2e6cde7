/*
 * Exercises friend requests, friend chat, blocking, sale history and the public-chat setting
 * through scripted sessions. Friend lists are read straight from features.yml, so the asserts
 * check what was stored as well as what was shown. Blocking is checked across teleport, duel and
 * friend requests, because one block must refuse all three.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FriendsTest {
    /**
     * Returns the UUID strings stored under friends.<uuid> in features.yml. When that key is
     * absent the list is empty, which the removal asserts rely on.
     */
    private static List<String> friends(Play play, String name) {
        return play.data("features.yml").getStringList("friends." + play.player(name).getUniqueId());
    }

    @Test
    void friendRequestAcceptChatAndRemoval() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "join Carol", "as Alice", "/friend add Bob", "as Bob", "/friend");
            // Button 1 in Bob's friends dialog accepts Alice's pending request, and the
            // confirmation is seen on Alice's side.
            assertTrue(play.text("press 1").contains("Alice < Your SMP >> You are now friends with Bob."), "the Accept Alice button");
            assertEquals(List.of(play.player("Bob").getUniqueId().toString()), friends(play, "Alice"));
            assertTrue(play.text("/fc see you at spawn").contains("Alice < Your SMP >> [Friends] Bob: see you at spawn"));
            // Carol is not a friend of either, so friend chat must not reach her.
            assertFalse(String.join("\n", play.player("Carol").messages()).contains("see you at spawn"));
            // A hand edit of features.yml is read on the admin Reload.
            play.run("join Admin op", "as Admin");
            // Clearing only Bob's list leaves the friendship one-sided, and the next check shows
            // that Bob's /fc then no longer reaches Alice.
            CratesTest.edit(play, "features.yml", "friends." + play.player("Bob").getUniqueId(), null);
            assertFalse(play.text("as Bob", "/fc still there?").contains("Alice < "));
            // Alice removes Bob through her friends dialog. Both lists must end empty, even though
            // Bob's was already cleared on disk.
            play.run("as Alice", "/friend", "press 1", "press 1");
            assertEquals(List.of(), friends(play, "Alice"));
            assertEquals(List.of(), friends(play, "Bob"));
        }
    }

    @Test
    void requestRefusals() throws Exception {
        try (Play play = new Play()) {
            play.run("join Alice", "join Bob", "as Alice");
            assertTrue(play.text("/friend add Alice").contains("cannot add yourself"));
            assertTrue(play.text("/friend accept Bob").contains("No friend request from Bob"));
            play.run("/friend add Bob");
            // A repeat request to the same player is refused rather than queued twice.
            assertTrue(play.text("/friend add Bob").contains("already sent"));
            play.run("quit Alice", "join Alice", "as Bob");
            // Alice quits and rejoins, and her pending request to Bob is gone.
            assertTrue(play.text("/friend accept Alice").contains("No friend request from Alice"), "requests end when the sender leaves");
        }
    }

    @Test
    void aBlockedPlayersRequestsAreRefused() throws Exception {
        try (Play play = new Play()) {
            // Alice is op, so she can set two points for arena a1 before blocking Bob. That gives
            // the later /duel an arena, and its refusal comes from the block.
            play.run("join Alice op", "join Bob", "as Alice", "move 100 64 100", "/duel arena set a1 1", "move 110 64 100",
                    "/duel arena set a1 2", "/block Bob", "as Bob");
            String text = play.text("/tpa Alice", "/duel Alice", "/friend add Alice");
            assertTrue(text.contains("not accepting teleport requests") && text.contains("Player unavailable")
                    && text.contains("cannot send that player a friend request") && !text.contains("Alice < "), text);
            // A block also stops the blocker from sending the blocked player a friend request.
            assertTrue(play.text("as Alice", "/friend add Bob").contains("cannot send that player a friend request"));
            // A second /block on the same player lifts the block, so Bob's teleport request
            // reaches Alice again.
            play.run("/block Bob", "as Bob");
            assertTrue(play.text("/tpa Alice").contains("Alice < "), "unblocked");
        }
    }

    @Test
    void saleRecordedAndShownInHistory() throws Exception {
        // Play is declared outside the try, so features.yml can still be read at 121 after the
        // session has closed.
        Play play = new Play();
        String sales;
        try (play) {
            play.run("join Alice", "as Alice");
            sales = "sales." + play.player("Alice").getUniqueId();
            assertTrue(play.text("/sell history").contains("no recent sales"));
            play.run("give DIAMOND 3", "hold 0", "/sell hand");
            // 3 diamonds sold for $120.00 means $40 each.
            assertTrue(play.text("/sell history").contains("Alice dialog: Sell History\n  3x DIAMOND = $120.00"));
        }
        assertEquals(List.of("3x DIAMOND = $120.00"), play.data("features.yml").getStringList(sales));
    }

    @Test
    void publicChatOffCancelsChatButNotTeamChat() throws Exception {
        try (Play play = new Play()) {
            // The team is created first so the "!team" prefix has a team to send to. Settings
            // button 1, then the form with public_chat=false, turns public chat off.
            play.run("join Alice", "join Bob", "as Alice", "/team create red", "/settings", "press 1", "press 1 public_chat=false");
            String text = play.text("chat hello all", "chat !team only");
            assertTrue(text.contains("Public chat is off") && !text.contains("Bob < ") && text.contains("[Team] Alice: team only"), text);
            // The setting survives a quit and rejoin, so it is kept per player rather than per
            // session.
            assertTrue(play.text("quit Alice", "join Alice", "as Alice", "chat again").contains("Public chat is off"));
        }
    }
}
