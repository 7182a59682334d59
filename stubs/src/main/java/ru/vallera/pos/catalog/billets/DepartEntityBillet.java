/*
 * Stand-in for the retail server's catalogue department (stubs/).
 */
package ru.vallera.pos.catalog.billets;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "catalog_department")
@NamedQuery(name = "get-departments-by-status", query = "SELECT d FROM DepartEntityBillet d WHERE d.status = :status")
public class DepartEntityBillet implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Long number;

    private String name;

    private Integer status;

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
