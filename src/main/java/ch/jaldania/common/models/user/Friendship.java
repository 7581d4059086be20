package ch.jaldania.common.models.user;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.models.BaseEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A friendship between two users, made of at most two {@link FriendLink} instances.
 */
@Entity
@JsonIgnoreProperties(value = "confirmed", allowGetters = true)
public class Friendship extends BaseEntity {

    /**
     * The links of this friendship. The set is replaced while holding the lock on this object.
     */
    @OneToMany
    @GuardedBy(lock= GuardedByLock.THIS)
    private Set<FriendLink> links;

    /**
     * Returns the current set without locking. The sets assigned in this class are unmodifiable,
     * so callers must not try to change them.
     */
    public Set<FriendLink> getLinks() {
        return this.links;
    }

    /**
     * Creates a new unlinked friendship.
     */
    public Friendship() {
        // With no links, isConfirmed() is false. getOtherThan and getUsers throw
        // NoSuchElementException, since they call iterator().next().
        links = Set.of();
    }

    /**
     * Creates a friendship with a single link.
     */
    public Friendship(FriendLink link) {
        links = Set.of(link);
    }

    /**
     * Creates a friendship made of both links.
     */
    @SuppressWarnings("Immutable")
    public Friendship(FriendLink link1, FriendLink link2) {
        // Set.of rejects null links and throws IllegalArgumentException if link1 equals link2.
        links = Set.of(link1, link2);
    }

    /**
     * Whether the two friends have already established their friendship, by reciprocally creating a
     * {@link FriendLink} instance from one to another.
     *
     * @return <code>true</code> if the friendship is established for both friends, <code>false</code> otherwise.
     */
    public boolean isConfirmed() {
        // Confirmed means exactly two links. Their directions are not checked.
        return links.size() == 2;
    }

    /**
     * Associates a new link with this friendship.
     *
     * @param link The link to add.
     * @throws TooManyLinksException If there are already 2 links set.
     */
    public synchronized void addLink(FriendLink link) throws TooManyLinksException {
        // The set is replaced, never changed in place, so readers holding the previous reference
        // keep a consistent snapshot.
        switch (links.size()) {
            case 0:
                links = Set.of(link);
                break;
            case 1:
                // Adding a link equal to the existing one makes Set.of throw
                // IllegalArgumentException.
                links = Set.of(links.iterator().next(), link);
                break;
            default:
                // Reached with two or more links.
                throw new TooManyLinksException("A friendship should only be made of maximum 2 links and there are already " + links.size());
        }
    }

    /**
     * Returns the link whose "from" end is the given user.
     *
     * @param fromPerspective The user from whose perspective the link is outgoing.
     * @return The link, or an empty <code>Optional</code>.
     */
    public Optional<FriendLink> getOutgoingLink(UserInfo fromPerspective) {
        Set<FriendLink> currentLinks;
        // Only the reference is read under the lock. Iterating outside is possible because a set
        // is replaced, never changed.
        synchronized (this) {
            currentLinks = links;
        }
        for (FriendLink link : currentLinks) {
            // Matches by user id. If several links match, the first in the set's unspecified
            // iteration order wins.
            if (link.getFrom().getId() == fromPerspective.id()) {
                return Optional.of(link);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the link whose "to" end is the given user.
     *
     * @param fromPerspective The user from whose perspective the link is incoming.
     * @return The link, or an empty <code>Optional</code>.
     */
    public Optional<FriendLink> getIncomingLink(UserInfo fromPerspective) {
        Set<FriendLink> currentLinks;
        synchronized (this) {
            currentLinks = links;
        }
        for (FriendLink link : currentLinks) {
            if (link.getTo().getId() == fromPerspective.id()) {
                return Optional.of(link);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the other user in the friendship than the given user.
     *
     * @param user A user to compare with the link.
     * @return The other user.
     */
    public User getOtherThan(UserInfo user) {
        // Any link gives the same other user when the two links point in opposite directions.
        return getLinks().iterator().next().getOtherThan(user);
    }

    /**
     * Returns the 2 users of this friendship.
     *
     * @return The 2 users of this friendship.
     */
    @JsonIgnore
    public Set<User> getUsers() {
        var friendLink = getLinks().iterator().next();
        // Set.of throws IllegalArgumentException if the two ends are equal.
        return Set.of(friendLink.getFrom(), friendLink.getTo());
    }

    /**
     * @return A message that represents the friendship.
     */
    @Override
    public String toString() {
        // The direction printed is that of whichever link the set yields first.
        if (links.isEmpty()) return "Friendship{}";
        var link = links.iterator().next();
        return "Friendship{" + link.getFrom() + (isConfirmed() ? " <-> " : " -> ") + link.getTo() + '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Friendship that = (Friendship) o;
        // Only this object's lock is held, so that.links is read without its lock.
        synchronized (this) {
            return super.equals(that) && Objects.equals(links, that.links);
        }
    }

    @Override
    public synchronized int hashCode() {
        // Synchronized so the hash uses the most recently assigned set.
        return Objects.hash(super.hashCode(), links);
    }

    /**
     * Indicates that a friendship already has the maximum number of links.
     */
    public static class TooManyLinksException extends Exception {

        /**
         * Creates a new instance. This instance shall be thrown.
         *
         * @param message The message.
         */
        public TooManyLinksException(String message) {
            super(message);
        }
    }
}
