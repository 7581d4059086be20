package ch.jaldania.common.interfaces;

import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;

import java.util.Optional;

/**
 * Interface used to perform friendship operations on the server.
 */
public interface FriendshipServerInterface {
    /**
     * Tries to find a friend on the server.
     *
     * @param friendName The friend's name.
     * @param authKey    The current user's authentication information.
     * @return The friend information or an empty optional.
     */
    Optional<User> findFriend(String friendName, String authKey);

    /**
     * Get friend information.
     *
     * @param id      The friend's unique identifier.
     * @param authKey The current user's authentication information.
     * @return The friend information.
     */
    Optional<User> getFriend(long id, String authKey);

    /**
     * Adds a friend. The friend link is created for only one user. Once the friend is also linked to the current user,
     * both users become friends.
     *
     * @param friend  The newly added friend information.
     * @param authKey The current user's authentication information.
     * @return The friendship.
     */
    Friendship addFriend(User friend, String authKey);

    /**
     * Lists friendships.
     *
     * @param authKey The current user's authentication information.
     * @return The list of friendships.
     */
    Friendship[] list(String authKey);

    /**
     * Lists friendships when they have changed on the server.
     *
     * @param authKey The current user's authentication information.
     * @return The list of friendships.
     */
    Friendship[] listWhenChanged(String authKey);

    /**
     * Sets the storage limit for a friend managed by the current user. This information will be the "from" link end.
     *
     * @param friend       The friend.
     * @param storageLimit The storage limit in bytes.
     * @param authKey      The current user's authentication information.
     */
    void setStorageLimit(User friend, long storageLimit, String authKey);

    /**
     * Deletes a friend and the friendship link with them for the logged-in user.
     *
     * @param friend  The friend to remove.
     * @param authKey The current user's authentication information.
     */
    @SuppressWarnings("unused")
    void deleteFriend(User friend, String authKey);

    /**
     * Get the URL where the client can send a letter for the friend.
     *
     * @param friendId The friend ID.
     * @param authKey  The current user's authentication information.
     * @return The URL for sending the letter. The optional is empty if no URL is defined.
     * @deprecated Use {@link #getLetterboxPostUrl2} instead.
     */
    @Deprecated
    OptionalString getLetterboxPostUrl(long friendId, String authKey);

    /**
     * Get the URL where the client can send a letter for the friend.
     *
     * @param friendId The friend ID.
     * @param authKey  The current user's authentication information.
     * @return The URL for sending the letter. The optional is empty if no URL is defined.
     */
    Optional<String> getLetterboxPostUrl2(long friendId, String authKey);

    /**
     * Get the URLs on which the client can ask for the letters sent by its friends.
     *
     * @param authKey The current user's authentication information.
     * @return The URLs for fetching the letters.
     */
    String[] getLetterboxFetchUrls(String authKey);

    /**
     * Invites a friend to join JaldaNia. It sends the email address to the server and the server takes care of sending
     * the email.
     *
     * @param friendEmail The friend email address.
     * @param authKey     The current user's authentication information.
     */
    void inviteFriend(String friendEmail, String authKey);
}
