/*
 * Stand-in for the retail server's base class of entities with a generated id (stubs/).
 */
package ru.vallera.pos;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Holds the generated {@code id}. Equality stays the identity of the object, so unsaved entities
 * (with no id yet) are never equal to each other.
 */
@MappedSuperclass
public abstract class PKGenerated implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
