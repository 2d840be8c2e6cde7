/*
 * Tests a key ledger kept in a YAML file. A grant credits crate keys to players, and an opening
 * spends one key and records a pending set of choices under an id. A claim then picks one choice
 * by index, and finishing clears the pending opening. Each test builds new ledgers over the same
 * file to show that state survives a reload and that interrupted claims are found again.
 */
package com.cyrito.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyLedgerTest {
    @TempDir Path dir;
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();
    /**
     * Index 0 pays 3 "rare" keys, an account reward; index 1 gives an item, so only indexes 0 and
     * 1 are valid.
     */
    final List<Map<String, Object>> choices = List.of(Map.of("name", "keys", "money", 0.0, "shards", 0, "key-type", "rare", "key-amount", 3),
            Map.of("name", "steak", "money", 0.0, "shards", 0, "item", "COOKED_BEEF"));

    File file() { return dir.resolve("keys.yml").toFile(); }

    @Test
    void anOpeningMovesFromChoiceToClaimingToDone() throws IOException {
        KeyLedger ledger = new KeyLedger(file());
        // With no key yet, the opening is refused.
        assertFalse(ledger.open(a, "common", choices), "no key");
        ledger.grant(List.of(a), "common", 2);
        assertTrue(ledger.open(a, "common", choices));
        assertFalse(ledger.open(a, "common", choices), "one opening at a time");
        // Two keys were granted and one opening spent one, leaving 1.
        assertEquals(1, ledger.balance(a, "common"));
        // Claims and finishes must quote the id of the pending opening.
        String id = (String) ledger.pending(a).get("id");
        assertFalse(ledger.beginClaim(a, "other", 0));
        // Index 2 is past the two choices, so the claim is refused.
        assertFalse(ledger.beginClaim(a, id, 2));
        assertFalse(ledger.finish(a, id), "not claiming yet");
        assertTrue(ledger.beginClaim(a, id, 1));
        assertFalse(ledger.beginClaim(a, id, 0), "claimed once");
        assertTrue(ledger.accountReward(a).isEmpty(), "an item reward is not an account reward");
        // A fresh ledger read from the file can still finish the claim begun above.
        assertTrue(new KeyLedger(file()).finish(a, id), "the state is on disk");
        assertTrue(new KeyLedger(file()).pending(a).isEmpty());
    }

    @Test
    void anInterruptedAccountRewardIsRecoveredOrResolved() throws IOException {
        KeyLedger ledger = new KeyLedger(file());
        ledger.grant(List.of(a, b), "common", 1);
        for (UUID p : List.of(a, b)) {
            // Both players open and begin claiming index 0, and the ledger is then rebuilt without
            // finishing, leaving two claims in progress.
            ledger.open(p, "common", choices);
            ledger.beginClaim(p, (String) ledger.pending(p).get("id"), 0);
        }
        ledger = new KeyLedger(file());
        assertEquals(2, ledger.recoverableClaims().size());
        assertFalse(ledger.finishAccountReward(a, "other"));
        // Finishing with the right id pays index 0, so a's rare balance becomes 3.
        assertTrue(ledger.finishAccountReward(a, (String) ledger.pending(a).get("id")));
        assertEquals(3, ledger.balance(a, "rare"));
        assertEquals(List.of(b), ledger.recoverableClaims());
        // Resolving b with true undoes the opening: the spent common key comes back (balance 1)
        // and no rare keys are paid.
        assertTrue(ledger.resolve(b, true));
        assertEquals(1, ledger.balance(b, "common"));
        assertEquals(0, ledger.balance(b, "rare"));
        assertFalse(ledger.resolve(b, true), "nothing left to resolve");
    }

    @Test
    void grantsAreAllOrNothingWithinLimits() throws IOException {
        KeyLedger ledger = new KeyLedger(file());
        // b is left one key below MAX_KEYS, so a further grant of 2 goes over the limit; the whole
        // grant throws and a gets nothing either.
        ledger.grant(List.of(b), "common", KeyLedger.MAX_KEYS - 1);
        assertThrows(IllegalArgumentException.class, () -> ledger.grant(List.of(a, b), "common", 2));
        assertEquals(0, ledger.balance(a, "common"));
        ledger.grant(List.of(a, a), "common", 1);
        assertEquals(1, ledger.balance(a, "common"), "a player listed twice is credited once");
        // A type with a dot, with a capital letter, or empty is rejected.
        for (String type : List.of("a.b", "Common", ""))
            assertThrows(IllegalArgumentException.class, () -> ledger.grant(List.of(a), type, 1), type);
        assertThrows(IllegalArgumentException.class, () -> ledger.grant(List.of(a), "common", 0));
        // A write that fails leaves the ledger as it was.
        Files.delete(file().toPath());
        Files.createDirectories(file().toPath().resolve("blocked"));
        assertThrows(IOException.class, () -> ledger.grant(List.of(a), "common", 1));
        assertEquals(1, ledger.balance(a, "common"));
    }
}
