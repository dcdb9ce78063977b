/*
 * Base of the server's entities: a database id and a UUID, created with the object, that names
 * the entity outside the database. Subclasses state their own equality through doEquals and
 * doHashCode.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

import org.hibernate.Hibernate;
import org.hibernate.annotations.NaturalId;

@MappedSuperclass
@Getter
public abstract class BaseEntity implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NaturalId
    @Column(length = 36, nullable = false, unique = true, updatable = false)
    private String uuid = UUID.randomUUID().toString();

    /**
     * Replaces the uuid drawn at construction with the one the entity's creator chose.
     */
    protected final void useUuid(String uuid) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
    }

    /**
     * Compares two entities of the same class field by field.
     */
    @FunctionalInterface
    protected interface EqualTester<T> {
        boolean test(T entity, T other);
    }

    /**
     * True for the same object, false for null or an object of another class (Hibernate proxies
     * count as their entity's class), and otherwise what the tester says.
     */
    @SuppressWarnings("unchecked")
    protected <T> boolean doEquals(T entity, Object obj, EqualTester<T> tester) {
        if (entity == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Object other = Hibernate.unproxy(obj);
        if (Hibernate.getClass(entity) != other.getClass()) {
            return false;
        }
        return tester.test(entity, (T) other);
    }

    protected int doHashCode(Object... values) {
        return Objects.hash(values);
    }
}
