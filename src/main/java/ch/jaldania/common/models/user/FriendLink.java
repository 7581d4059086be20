package ch.jaldania.common.models.user;

import ch.jaldania.common.models.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A one-way link from one user to another. Two links, one in each direction, make two users friends.
 */
@Entity
public class FriendLink extends BaseEntity {
    /**
     * The user which creates a friendship with somebody else.
     */
    @ManyToOne
    private final User from;
    /**
     * The user with whom the friendship is created.
     */
    @ManyToOne
    private final User to;
    /**
     * The maximum storage limit in bytes for this link.
     */
    private volatile long storageLimit;

    /**
     * Create the object for the JPA database.
     *
     * @deprecated For the default Jackson un-serializer only.
     */
    @Deprecated
    public FriendLink() {
        //Also initialize final fields.
        this.from = User.NULL_OBJECT;
        // The fields are final, so this constructor must assign placeholders. storageLimit stays 0
        // here.
        this.to = User.NULL_OBJECT;
    }

    /**
     * Creates a new friend link.
     *
     * @param from The "from" link end.
     * @param to   The "to" link end.
     */
    public FriendLink(User from, User to) {
        this.from = from;
        this.to = to;
        // New links default to 2,000,000,000 bytes, that is 2×10^9.
        storageLimit = 2_000_000_000L;
    }

    public long getStorageLimit() {
        return storageLimit;
    }

    public void setStorageLimit(long storageLimit) {
        this.storageLimit = storageLimit;
    }

    public User getFrom() {
        return from;
    }

    public User getTo() {
        return to;
    }

    /**
     * Returns the user that is not the argument user. If this link is a → b:<br />
     * * for "a", returns b<br />
     * * for "b", returns a<br />
     * * for "c", returns a
     *
     * @param user A user to compare with the link.
     * @return The other user.
     */
    public User getOtherThan(UserInfo user) {
        // Users are compared by id only. If both ends have the same id, "to" is returned.
        if (from.getId() == user.id()) {
            return to;
        }
        return from;
    }

    @Override
    public String toString() {
        return "FriendLink{" +
                "from=" + from +
                ", to=" + to +
                ", storageLimit=" + storageLimit +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FriendLink that = (FriendLink) o;
        // storageLimit changes over a link's life, so it is left out of equality and hashCode; the
        // link stays findable in hash-based sets, such as Friendship links.
        return super.equals(that) && Objects.equals(from, that.from) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), from, to);
    }
}
