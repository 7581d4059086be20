package ch.jaldania.common.services;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Encapsulates the details of our JSON parsing. */
public class JsonService {
  private static final JsonService INSTANCE = new JsonService();

  /**
   * Reads and writes fields directly and ignores unknown properties, so older clients tolerate
   * newer payloads; dates are written as text, not epoch numbers.
   */
  private final ObjectMapper objectMapper =
      new ObjectMapper()
          .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
          .findAndRegisterModules()
          .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
          .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
          .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

  /**
   * These visibility calls change objectMapper itself, not a copy, so getters are ignored for
   * every later read and write through this service too; only the writer is pretty printed.
   */
  private final ObjectWriter objectWriter =
      objectMapper
          .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
          .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
          .writerWithDefaultPrettyPrinter();

  private JsonService() {}

  public static JsonService get() {
    return INSTANCE;
  }

  public JsonNode fromJson(byte[] json) {
    try {
      return objectMapper.readTree(json);
    } catch (IOException e) {
      throw new DeserializationFailedException(e);
    }
  }

  /**
   * Deserialized a value of a specific class from a byte array.
   *
   * @param json the data to deserialize
   * @param type the class that will be instantiated
   * @param <T> the type to parse as
   * @return the object data
   */
  public <T> Optional<T> fromJson(byte[] json, Class<T> type) {
    try {
      // A JSON literal null parses to null and becomes an empty Optional; malformed input throws
      // DeserializationFailedException.
      return Optional.ofNullable(objectMapper.readValue(json, type));
    } catch (IOException e) {
      throw new DeserializationFailedException(e);
    }
  }

  /**
   * Deserialized a value of a specific class from a byte array.
   *
   * @param json the data to deserialize
   * @param type the class that will be instantiated
   * @param orDefault the default value to return if deserialization failed
   * @param <T> the type to parse as
   * @return the object data or the default value
   */
  public <T> T fromJson(byte[] json, Class<T> type, Supplier<T> orDefault) {
    // Any parse failure, including malformed input, yields the supplied default instead of an
    // exception, and unlike the other overloads a JSON null comes back as null.
    try {
      return objectMapper.readValue(json, type);
    } catch (IOException e) {
      return orDefault.get();
    }
  }

  /**
   * Deserialized a value of a specific class from a stream.
   *
   * @param json the data to deserialize, will be closed by this method!
   * @param type the class that will be instantiated
   * @param <T> the type to parse as
   * @return the object data
   */
  public <T> Optional<T> fromJson(InputStream json, Class<T> type) {
    try {
      return Optional.ofNullable(objectMapper.readValue(json, type));
    } catch (IOException e) {
      throw new DeserializationFailedException(e);
    }
  }

  /**
   * Deserialized a value of a specific class from a JSON tree.
   *
   * @param json the data to deserialize
   * @param type the class that will be instantiated
   * @param <T> the type to parse as
   * @return the object data
   */
  public <T> Optional<T> fromJson(JsonNode json, Class<T> type) {
    try {
      return Optional.ofNullable(objectMapper.treeToValue(json, type));
    } catch (IOException e) {
      throw new DeserializationFailedException(e);
    }
  }

  /**
   * Serializes an object into a byte array.
   *
   * @param objectToSerialize the object to serialize
   * @return the byte array
   */
  public byte[] asBytes(@Nullable Object objectToSerialize) {
    try {
      return objectWriter.writeValueAsBytes(objectToSerialize);
    } catch (IOException e) {
      throw new SerializationFailedException(e);
    }
  }

  /**
   * Serializes an object into a string.
   *
   * @param objectToSerialize the object to serialize
   * @return the string
   */
  public String asString(@Nullable Object objectToSerialize) {
    try {
      return objectWriter.writeValueAsString(objectToSerialize);
    } catch (IOException e) {
      throw new SerializationFailedException(e);
    }
  }

  /**
   * Serializes an object into a JsonNode from which it can be further processed.
   *
   * @param objectToSerialize the object to serialize
   * @return JsonNode to process
   */
  public JsonNode asJson(Object objectToSerialize) {
    // Unlike the other methods, failures here surface as Jackson's own unchecked exception rather
    // than SerializationFailedException.
    return objectMapper.valueToTree(objectToSerialize);
  }

  public static class DeserializationFailedException extends RuntimeException {
    public DeserializationFailedException(Throwable cause) {
      super(cause);
    }
  }

  public static class SerializationFailedException extends RuntimeException {
    public SerializationFailedException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Returns the underlying object mapper.
   *
   * @return the object mapper
   */
  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }
}
