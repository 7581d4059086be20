/*
 * Models a persisted user account (entity "Users") holding the login mail, a password hash, a
 * random public id exposed in JSON as "id", and per-user settings that can change. Encryption data
 * lives in an EncryptionInfo that is created lazily and keyed by the inherited entity id, and the
 * cyphering-data and public-key accessors pass through it. Replacing the addresses also records
 * when that happened. The letterbox preference is one fixed object whose contents
 * setLetterboxPreference overwrites, and the mutable fields name this instance's monitor as their
 * guard.
 */
package ch.jaldania.common.models.user;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.models.BaseEntity;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.DatabaseTimeHelper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@Entity(name = "Users")
public class User extends BaseEntity {
  /**
   * Declared before NULL_OBJECT on purpose: static fields initialise in order, and NULL_OBJECT's
   * constructor already draws its public id from this generator.
   */
  private static final SecureRandom secureRandom = createSecureRandomInstance();

  /**
   * Shared placeholder with empty strings, the empty language and no letterbox; like any user
   * built by the main constructor it gets its own random public id.
   */
  public static final User NULL_OBJECT =
      new User("", "", "", SupportedLanguage.EMPTY, LetterboxPreference.Level.NO_LETTERBOX);

  /**
   * Modulus for publicId (2^53 − 1): a draw of 9007199254740995 becomes 4, so ids land in 0 to
   * 9007199254740990.
   */
  private static final long MAX_SAFE_JAVASCRIPT_NUMBER = 9007199254740991L;

  /**
   * Unique public identifier, distinct from the inherited database id that EncryptionInfo is keyed
   * by.
   */
  @Column(unique = true)
  @JsonProperty("id")
  private final long publicId;

  private final String mail;

  /**
   * Jackson never writes this field; it is read only through getPasswordHash.
   */
  @JsonIgnore private final String passwordHash;

  /**
   * Shares this user's primary key and cascades all operations; null until getEncryptionInfo first
   * creates it.
   */
  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @PrimaryKeyJoinColumn
  @GuardedBy(lock = GuardedByLock.THIS)
  @Nullable private EncryptionInfo encryptionInfo;

  /**
   * Null until setSigningStrategy is called; getSigningStrategy reports that as an empty Optional.
   */
  @GuardedBy(lock = GuardedByLock.THIS)
  @Nullable
  private Byte signingStrategy;

  /**
   * setAddresses replaces this reference as a whole, and callers only ever receive read-only views
   * of it.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @SuppressWarnings("FieldMayBeFinal")
  @GuardedBy(lock = GuardedByLock.THIS)
  private Collection<String> addresses = new ArrayList<>();

  /**
   * Starts at DatabaseTimeHelper.NULL_DATE_TIME and is restamped by every setAddresses call; JSON
   * reaches it only through the annotated getter and setter.
   */
  @GuardedBy(lock = GuardedByLock.THIS)
  @JsonIgnore
  private LocalDateTime addressesUpdatedTime;

  @GuardedBy(lock = GuardedByLock.THIS)
  private String appVersion;

  /**
   * Stored as the language code; getLanguage turns it back into a SupportedLanguage.
   */
  @GuardedBy(lock = GuardedByLock.THIS)
  private String languageCode;

  /**
   * Final, so setLetterboxPreference copies new values into this same persisted object.
   */
  @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @GuardedBy(lock = GuardedByLock.THIS)
  private final LetterboxPreference letterboxPreference;

  /**
   * No-argument constructor with defaults: public id −1 instead of a random one, language code
   * "de" and the null letterbox preference.
   */
  @Deprecated
  public User() {
    mail = "";
    passwordHash = "";
    addressesUpdatedTime = DatabaseTimeHelper.NULL_DATE_TIME;
    publicId = -1;
    appVersion = "unknown";
    languageCode = "de";
    letterboxPreference = LetterboxPreference.NULL_LETTERBOX_PREFERENCE;
  }

  /**
   * Test user with an empty password hash, the running app version, German and any letterbox.
   */
  @TestOnly
  public User(String mail) {
    this(
        mail,
        "",
        Constants.APP_VERSION,
        SupportedLanguage.GERMAN,
        LetterboxPreference.Level.ANY_LETTERBOX);
  }

  /**
   * Addresses start empty with the null-date stamp, and a new LetterboxPreference is created at
   * the given level.
   */
  public User(
      String mail,
      String passwordHash,
      String appVersion,
      SupportedLanguage language,
      LetterboxPreference.Level letterboxPreferenceLevel) {
    this.mail = mail;
    this.passwordHash = passwordHash;
    addressesUpdatedTime = DatabaseTimeHelper.NULL_DATE_TIME;
    // random public ID, kept below the largest integer JavaScript can represent exactly
    publicId = Math.abs(secureRandom.nextLong()) % MAX_SAFE_JAVASCRIPT_NUMBER;
    this.appVersion = appVersion;
    languageCode = language.getLanguageCode();
    letterboxPreference = new LetterboxPreference(letterboxPreferenceLevel);
  }

  public long getId() {
    return publicId;
  }

  public String getMail() {
    return mail;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  /**
   * Creates the EncryptionInfo first if this user has none yet.
   */
  public Optional<byte[]> getCypheringData() {
    return getEncryptionInfo().getCypheringData();
  }

  public void setCypheringData(byte[] cypheringData) {
    getEncryptionInfo().setCypheringData(cypheringData);
  }

  /**
   * Returns an unmodifiable view of the current addresses of the user.
   *
   * @return addresses
   */
  public synchronized Collection<String> getAddresses() {
    // A view taken before setAddresses keeps showing the old collection, because setAddresses
    // swaps the reference instead of changing it.
    return Collections.unmodifiableCollection(addresses);
  }

  public synchronized void setAddresses(Collection<String> addresses) {
    addressesUpdatedTime = DatabaseTimeHelper.now();
    // The caller's collection is kept as is, so later changes the caller makes show up through
    // getAddresses.
    this.addresses = addresses;
  }

  @JsonProperty
  public synchronized ZonedDateTime getAddressesUpdatedTime() {
    return DatabaseTimeHelper.map(addressesUpdatedTime);
  }

  @JsonProperty
  @TestOnly
  public void setAddressesUpdatedTime(ZonedDateTime addressesUpdatedTime) {
    this.addressesUpdatedTime = DatabaseTimeHelper.map(addressesUpdatedTime);
  }

  public String getAppVersion() {
    return appVersion;
  }

  public synchronized void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public LetterboxPreference getLetterboxPreference() {
    return letterboxPreference;
  }

  public synchronized void setLetterboxPreference(LetterboxPreference letterboxPreference) {
    // Overwrites the contents of the existing preference, keeping its reference and persisted
    // identity.
    this.letterboxPreference.copyFrom(letterboxPreference);
  }

  public Optional<Byte> getSigningStrategy() {
    return Optional.ofNullable(signingStrategy);
  }

  public void setSigningStrategy(byte signingStrategy) {
    this.signingStrategy = signingStrategy;
  }

  public Optional<byte[]> getPublicKey() {
    return getEncryptionInfo().getPublicKey();
  }

  public void setPublicKey(byte[] publicKey) {
    getEncryptionInfo().setPublicKey(publicKey);
  }

  /**
   * Synchronized so that concurrent first calls all end up with the same instance.
   */
  private synchronized EncryptionInfo getEncryptionInfo() {
    if (encryptionInfo == null) {
      encryptionInfo = new EncryptionInfo(super.id);
    }
    return encryptionInfo;
  }

  public SupportedLanguage getLanguage() {
    return SupportedLanguage.of(languageCode);
  }

  public synchronized void setLanguage(SupportedLanguage language) {
    languageCode = language.getLanguageCode();
  }

  public UserInfo toUserInfo() {
    return new UserInfo(getId(), getMail());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    User user = (User) o;
    // Needs the same exact class, equal inherited state, public id and mail; hashCode below
    // combines the same three parts.
    return super.equals(user) && publicId == user.publicId && Objects.equals(mail, user.mail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), publicId, mail);
  }

  @Override
  public String toString() {
    // Only mail and addresses appear, so the password hash stays out of logs built from this
    // string.
    return "User{" + mail + ", addresses=" + addresses + '}';
  }

  private static SecureRandom createSecureRandomInstance() {
    return new SecureRandom();
  }
}
