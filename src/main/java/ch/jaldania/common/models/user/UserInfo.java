package ch.jaldania.common.models.user;

/**
 * The public id and the mail address of a user.
 *
 * @param id   The user's public id.
 * @param mail The user's mail address.
 */
public record UserInfo(long id, String mail) {
}
