package ch.jaldania.common.interfaces;

import ch.jaldania.common.models.optionals.OptionalByteArray;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;

import java.util.Optional;

/**
 * Interface used to perform user-related operations on the server.
 */
public interface UserServerInterface {

    /**
     * Creates a user with the given name, password, email address and language.
     *
     * @param userName The user name.
     * @param password The password in clear text.
     * @param language The language used when sending emails.
     * @param email    The user email address.
     * @return An empty text. See {@link #createUser5} for more info.
     * @deprecated Use {@link #createUser5} instead.
     */
    @Deprecated
    OptionalString createUser4(String userName, char[] password, String email, SupportedLanguage language);

    /**
     * Creates a user with the given name, password, email address and language.
     *
     * @param userName The user name.
     * @param password The password in clear text.
     * @param language The language used when sending emails.
     * @param email    The user email address.
     * @return An empty optional if the user could not be created. Otherwise, the optional contains the returned value.
     */
    Optional<String> createUser5(String userName, char[] password, String email, SupportedLanguage language);

    /**
     * Create a user with the given name, password and email address.
     *
     * @param userName The user name.
     * @param password The password in clear text.
     * @return An empty text.
     * @deprecated Use {@link #createUser5} instead.
     */
    @Deprecated
    OptionalString createUser3(String userName, char[] password, String email);

    /**
     * Permanently delete the currently logged-in user.
     *
     * @param authKey The authentication key allowing to query the server for data matching the current user.
     */
    void deleteUser(String authKey);

    /**
     * Log in a user with the given name and password.
     *
     * @param userName The user name.
     * @param password The password in clear text.
     * @param language The user's language.
     * @return An empty text.
     * @deprecated Use {@link #login5} instead.
     */
    @Deprecated
    OptionalString login4(String userName, char[] password, String email, SupportedLanguage language);

    /**
     * Log in a user with the given name and password.
     *
     * @param userName The user name.
     * @param password The password in clear text.
     * @param language The user's language.
     * @return An empty optional if the login failed. Otherwise, the optional contains the returned value.
     */
    Optional<String> login5(String userName, char[] password, String email, SupportedLanguage language);

    /**
     * Log in a user with the given name and password.
     *
     * @param userName The user name.
     * @param password The password in clear text.
     * @return An empty text.
     * @deprecated Use {@link #login5} instead.
     */
    @Deprecated
    OptionalString login3(String userName, char[] password, String email);

    /**
     * Change the authenticated user preferred language.
     *
     * @param authKey  The user's authentication key.
     * @param language The user's new language.
     */
    void setLanguage(String authKey, SupportedLanguage language);

    /**
     * Get the authenticated user preferences for receiving letters on the letterbox server.
     *
     * @param authKey The user's authentication key.
     * @return The user letterbox preference.
     */
    LetterboxPreference getLetterboxPreference(String authKey);

    /**
     * Sets the authenticated user preferences for receiving letters on the letterbox server.
     *
     * @param authKey     The user's authentication key.
     * @param letterboxPreference The user letterbox preference action and data.
     */
    void setLetterboxPreference(String authKey, LetterboxPreference letterboxPreference);

    /**
     * Retrieves information about the current user.
     *
     * @param authKey The user's authentication key.
     * @return The user information.
     */
    UserInfo getCurrentUser(String authKey);

    /**
     * Store the ciphering data and the public key used to encrypt letters in the server.
     *
     * @param cypheringData The user ciphering data.
     * @param protocol      The protocol version.
     * @param publicKey     The user public key.
     * @param authKey       The current user' authentication key.
     */
    void setCypheringDataAndPublicKey(byte[] cypheringData,
                                      byte protocol,
                                      byte[] publicKey,
                                      String authKey);

    /**
     * Retrieves the ciphering data of the authenticated user that has been sent to the server.
     *
     * @param authKey  The user's authentication key.
     * @param password The password in clear text.
     * @return The ciphering data or an empty optional if no data has been saved to the server for this user.
     * @deprecated Use {@link #getCypheringData2} instead.
     */
    @Deprecated
    OptionalByteArray getCypheringData(String authKey, char[] password);

    /**
     * Retrieves the ciphering data of the authenticated user that has been sent to the server.
     *
     * @param authKey  The user's authentication key.
     * @param password The password in clear text.
     * @return The ciphering data or an empty optional if no data has been saved to the server for this user.
     */
    Optional<byte[]> getCypheringData2(String authKey, char[] password);
}
