package ch.jaldania.common.models.user;

/**
 * The languages a user can choose, each stored as its language code.
 */
public enum SupportedLanguage {
    /**
     * No language, for placeholder users.
     */
    EMPTY(""),
    GERMAN("de");

    private final String languageCode;

    SupportedLanguage(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Converts a language code into the supported language.
     *
     * @param languageCode The language code, such as "de".
     * @return The supported language.
     * @throws IllegalArgumentException if no supported language has this code.
     */
    public static SupportedLanguage of(String languageCode) {
        for (SupportedLanguage language : values()) {
            // Codes are compared exactly, so "DE" is not found. A null code also finds nothing and
            // ends in IllegalArgumentException.
            if (language.languageCode.equals(languageCode)) {
                return language;
            }
        }
        throw new IllegalArgumentException("Language " + languageCode + " is not supported");
    }
}
