package ch.jaldania.common.services;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * The database stores times as LocalDateTime in UTC; these map them to and from ZonedDateTime.
 */
public class DatabaseTimeHelper {
    /**
     * Stands for "no time yet": the start of the epoch.
     */
    public static final LocalDateTime NULL_DATE_TIME = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);

    private DatabaseTimeHelper() {
    }

    public static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    public static ZonedDateTime map(LocalDateTime utcDateTime) {
        // The stored value is read as UTC, with no shift.
        return utcDateTime.atZone(ZoneOffset.UTC);
    }

    public static LocalDateTime map(ZonedDateTime dateTime) {
        // The time is moved to the same instant in UTC before the zone is dropped. For example,
        // 12:00+02:00 is stored as 10:00.
        return dateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
}
