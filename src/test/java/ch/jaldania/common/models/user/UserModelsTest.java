/*
 * Covers the user models. Friendship holds at most two FriendLinks between two users and is
 * confirmed only when it has links in both directions. LetterboxPreference merges to the lower
 * level, and its Level is looked up and serialised by a numeric code. The toString methods hide
 * the letterbox key and print null fields without failing.
 */
package ch.jaldania.common.models.user;

import ch.jaldania.common.models.letterbox.StorageTokenPair;
import ch.jaldania.common.services.JsonService;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserModelsTest {

    @Test
    void friendshipHoldsAtMostTwoLinksAndNamesTheOtherUser() throws Exception {
        final User alice = new User("alice@example.org");
        final User bob = new User("bob@example.org");
        // A single link from alice to bob is not yet a confirmed friendship.
        final Friendship friendship = new Friendship(new FriendLink(alice, bob));
        assertFalse(friendship.isConfirmed());

        friendship.addLink(new FriendLink(bob, alice));
        assertTrue(friendship.isConfirmed());
        assertEquals(bob, friendship.getOtherThan(alice.toUserInfo()));
        assertEquals(alice, friendship.getOtherThan(bob.toUserInfo()));
        // From alice's side, the outgoing link leads to bob and the incoming link comes from bob.
        assertEquals(bob, friendship.getOutgoingLink(alice.toUserInfo()).orElseThrow().getTo());
        assertEquals(bob, friendship.getIncomingLink(alice.toUserInfo()).orElseThrow().getFrom());

        final Set<Friendship> friendships = new HashSet<>(Set.of(friendship));
        // The friendship is already in a HashSet, so a new storage limit must not change its hash
        // code, or contains would miss it.
        friendship.getOutgoingLink(alice.toUserInfo()).orElseThrow().setStorageLimit(1_000);
        assertTrue(friendships.contains(friendship), "a new storage limit keeps the friendship findable");

        // A third link fails even though it only repeats an existing direction.
        assertThrows(Friendship.TooManyLinksException.class, () -> friendship.addLink(new FriendLink(alice, bob)));
    }

    @Test
    void letterboxPreferenceMergesToTheLowerLevelAndRefusesUnknownLevels() {
        final LetterboxPreference official = new LetterboxPreference(LetterboxPreference.Level.OFFICIAL_LETTERBOX);
        final LetterboxPreference specific = new LetterboxPreference(LetterboxPreference.Level.SPECIFIC_LETTERBOX);
        final LetterboxPreference otherOfficial = new LetterboxPreference(LetterboxPreference.Level.OFFICIAL_LETTERBOX);
        // SPECIFIC wins over OFFICIAL in either order. When the levels are equal, the friend's
        // object is returned, as the assertSame on otherOfficial shows.
        assertSame(specific, official.mergeWithFriend(specific));
        assertSame(specific, specific.mergeWithFriend(official));
        assertSame(otherOfficial, official.mergeWithFriend(otherOfficial));

        // 50 is not a defined level code, so the lookup refuses it rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> LetterboxPreference.Level.of(50));
        // A Level is written to JSON as its bare number, not as its name.
        assertEquals("42", JsonService.get().asString(LetterboxPreference.Level.SPECIFIC_LETTERBOX));
    }

    @Test
    @SuppressWarnings("deprecation")
    void printingHidesTheLetterboxKeyAndCopesWithMissingValues() {
        final LetterboxPreference preference = new LetterboxPreference(LetterboxPreference.Level.SPECIFIC_LETTERBOX);
        preference.setAuthKey("secret-letterbox-key");
        assertFalse(preference.toString().contains("secret-letterbox-key"));

        // Null tokens print as the text 'null', and a Friendship without links prints empty
        // braces.
        assertEquals("StorageTokenPair{writeToken='null', readToken='null'}", new StorageTokenPair().toString());
        assertEquals("Friendship{}", new Friendship().toString());
    }
}
