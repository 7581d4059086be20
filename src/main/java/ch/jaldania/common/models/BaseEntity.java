package ch.jaldania.common.models;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Superclass of the persisted models: the database id, generated on first save.
 */
@MappedSuperclass
public abstract class BaseEntity {
    @Id
    @GeneratedValue
    protected long id;

    /**
     * Two entities are equal when they are of the same class and have the same id.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Every unsaved entity keeps id 0 until it is saved, so two unsaved entities of one class
        // compare equal.
        return id == ((BaseEntity) o).id;
    }

    @Override
    public int hashCode() {
        // The class is included to match the class check in equals. The hash changes once saving
        // assigns the id.
        return Objects.hash(getClass(), id);
    }
}
