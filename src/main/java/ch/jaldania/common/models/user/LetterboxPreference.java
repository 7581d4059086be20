package ch.jaldania.common.models.user;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.models.BaseEntity;

import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.persistence.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * A user's letterbox preference, stored as an integer level plus an optional base URL and
 * authentication key.
 */
@Entity
public class LetterboxPreference extends BaseEntity {

    /**
     * This shared instance is mutable through its setters and copyFrom. Any change affects every
     * holder of the constant.
     */
    public static final LetterboxPreference NULL_LETTERBOX_PREFERENCE = new LetterboxPreference(Level.ANY_LETTERBOX);

    /**
     * The preference level of the user.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private int level;

    /**
     * The base URL of the letterbox. Should be empty if level is set to {@link Level#OFFICIAL_LETTERBOX} or
     * {@link Level#ANY_LETTERBOX}.
     */
    @Nullable
    @GuardedBy(lock = GuardedByLock.THIS)
    private String baseUrl;

    /**
     * The key used for sending a request to the letterbox. Should be empty if level is set to {@link Level#OFFICIAL_LETTERBOX}
     * or {@link Level#ANY_LETTERBOX}.
     */
    @Nullable
    @GuardedBy(lock = GuardedByLock.THIS)
    private String authKey;

    /**
     * Creates a new object.
     *
     * @deprecated For the default Jackson un-serializer only.
     */
    @Deprecated
    public LetterboxPreference() {
        // Defaults to the most permissive level, with no URL or key.
        this.level = Level.ANY_LETTERBOX.getLetterboxPreferenceLevel();
        this.baseUrl = null;
        this.authKey = null;
    }

    public LetterboxPreference(Level level) {
        this.level = level.getLetterboxPreferenceLevel();
        this.baseUrl = null;
        this.authKey = null;
    }

    public Level getLevel() {
        // The level is read without the lock. A stored value other than 0, 42, 100 or 127 throws
        // IllegalArgumentException here.
        return Level.of(level);
    }

    public synchronized void setLevel(Level level) {
        this.level = level.getLetterboxPreferenceLevel();
    }

    public @Nullable String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets the letterbox base URL.
     *
     * @param url An empty string for the official letterbox, or if the user doesn't use a letterbox. Otherwise, the
     *            user's letterbox server URL.
     */
    public synchronized void setBaseUrl(@Nullable String url) {
        baseUrl = url;
    }

    public @Nullable String getAuthKey() {
        return authKey;
    }

    /**
     * Sets the letterbox authentication key.
     *
     * @param authKey The letterbox authentication key. Must be empty if the user uses the official letterbox or if
     *                the user doesn't use a letterbox.
     */
    public synchronized void setAuthKey(@Nullable String authKey) {
        this.authKey = authKey;
    }

    /**
     * Each field is copied under a separate lock, not atomically. A concurrent reader may see the
     * new level with the old URL or key.
     */
    public void copyFrom(LetterboxPreference source) {
        this.setLevel(source.getLevel());
        this.setBaseUrl(source.getBaseUrl());
        this.setAuthKey(source.getAuthKey());
    }

    /**
     * Merge this object with the friend's letterbox preference for computing the letterbox preference for the current
     * user when sending a letter.
     *
     * @param friendLetterboxPreference The friend letterbox preference.
     * @return The preference with the lower level of both, the friend's one when they are equal.
     */
    public LetterboxPreference mergeWithFriend(LetterboxPreference friendLetterboxPreference) {
        // The lower level is the more restrictive one. With this OFFICIAL_LETTERBOX (100) and the
        // friend SPECIFIC_LETTERBOX (42), the friend's object is returned. One of the two existing
        // objects is returned, not a copy.
        return this.getLevel().getLetterboxPreferenceLevel() < friendLetterboxPreference.getLevel().getLetterboxPreferenceLevel() ?
                this : friendLetterboxPreference;
    }

    @Override
    public String toString() {
        return "LetterboxPreference{" +
                "level=" + level +
                ", baseUrl='" + baseUrl + '\'' +
                // The key is a secret, so only whether it is set is printed.
                ", authKey=" + (authKey == null ? "null" : "'***'") +
                '}';
    }

    /**
     * The user's preference level for sending backups through a letterbox.
     */
    public enum Level {
        /**
         * This user never wants to send backups on a letterbox.
         */
        NO_LETTERBOX(0),

        /**
         * This user accepts sending backups through a specific letterbox.
         */
        SPECIFIC_LETTERBOX(42),

        /**
         * This user accepts sending backups through the official letterbox.
         */
        OFFICIAL_LETTERBOX(100),

        /**
         * This user accepts sending backups through any letterbox.
         */
        ANY_LETTERBOX(127);

        /**
         * Serialized as this integer rather than the constant name. The numbers are stored and
         * exchanged, and their order drives mergeWithFriend, so they must not change.
         */
        @JsonValue
        private final int letterboxPreferenceLevel;

        Level(int letterboxPreferenceLevel) {
            this.letterboxPreferenceLevel = letterboxPreferenceLevel;
        }

        /**
         * Converts the integer value in the letterbox preference level enum value.
         *
         * @param letterboxPreferenceLevel The letterbox preference level integer value.
         * @return THe letterbox preference enum value.
         */
        public static Level of(int letterboxPreferenceLevel) {
            // Must list every constant. A new level needs a case here, or reading it throws.
            return switch (letterboxPreferenceLevel) {
                case 0 -> NO_LETTERBOX;
                case 42 -> SPECIFIC_LETTERBOX;
                case 100 -> OFFICIAL_LETTERBOX;
                case 127 -> ANY_LETTERBOX;
                default ->
                        throw new IllegalArgumentException("Letterbox preference " + letterboxPreferenceLevel + " is not supported");
            };
        }

        public int getLetterboxPreferenceLevel() {
            return letterboxPreferenceLevel;
        }

        /**
         * Indicates whether this letterbox preference level allows sending through a letterbox at all.
         *
         * @return <code>true</code> unless this level is {@link #NO_LETTERBOX}.
         */
        public boolean canForceSend() {
            // True for every level except NO_LETTERBOX, including SPECIFIC_LETTERBOX.
            return this != NO_LETTERBOX;
        }
    }
}
