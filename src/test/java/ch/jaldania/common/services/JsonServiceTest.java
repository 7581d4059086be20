/*
 * Round-trips a User through JsonService and checks its handling of bad input. The strict fromJson
 * overloads throw DeserializationFailedException on malformed bytes, the overload with a supplier
 * returns the fallback instead, and a JSON null gives an empty Optional.
 */
package ch.jaldania.common.services;

import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.User;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonServiceTest {
    private final JsonService jsonService = JsonService.get();

    @Test
    void writesAUserAndReadsItBack() {
        final User user = new User("alice@example.org");
        user.setAddresses(List.of("address-1", "address-2"));
        // 05:06:07 in Zurich on 4 March is winter time, UTC+1, so it is written as the UTC instant
        // 04:06:07Z.
        user.setAddressesUpdatedTime(ZonedDateTime.of(2026, 3, 4, 5, 6, 7, 0, ZoneId.of("Europe/Zurich")));

        final byte[] json = jsonService.asBytes(user);
        final JsonNode tree = jsonService.fromJson(json);
        assertEquals(user.getId(), tree.get("id").asLong());
        assertEquals("2026-03-04T04:06:07Z", tree.get("addressesUpdatedTime").asText());
        // The password hash never appears in the written JSON.
        assertFalse(tree.has("passwordHash"));

        final User read = jsonService.fromJson(json, User.class).orElseThrow();
        assertEquals(user, read);
        // List.copyOf makes the comparison independent of the collection type the reader builds.
        assertEquals(List.of("address-1", "address-2"), List.copyOf(read.getAddresses()));
        // Times are compared as instants because the value read back carries UTC, not the Zurich
        // zone.
        assertEquals(user.getAddressesUpdatedTime().toInstant(), read.getAddressesUpdatedTime().toInstant());
        // The preference was never set, so reading yields ANY_LETTERBOX.
        assertEquals(LetterboxPreference.Level.ANY_LETTERBOX, read.getLetterboxPreference().getLevel());
    }

    @Test
    void malformedJsonFailsOrGivesTheDefault() {
        final byte[] malformed = "{\"id\": ".getBytes(StandardCharsets.UTF_8);
        assertThrows(JsonService.DeserializationFailedException.class, () -> jsonService.fromJson(malformed, User.class));
        assertThrows(JsonService.DeserializationFailedException.class, () -> jsonService.fromJson(malformed));
        final User fallback = new User("fallback@example.org");
        assertSame(fallback, jsonService.fromJson(malformed, User.class, () -> fallback));
        // The literal null is valid JSON but names no object, so it gives an empty Optional, not
        // an exception.
        assertTrue(jsonService.fromJson("null".getBytes(StandardCharsets.UTF_8), User.class).isEmpty());
    }
}
