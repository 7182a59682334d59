/*
 * Stand-in for the retail server's catalogue goods group (stubs/): groups form a tree.
 */
package ru.vallera.pos.catalog.billets;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "catalog_group")
public class GroupEntityBillet implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String code;

    private String name;

    @ManyToOne
    @JoinColumn(name = "super_group_code")
    private GroupEntityBillet superGroup;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupEntityBillet getSuperGroup() {
        return superGroup;
    }

    public void setSuperGroup(GroupEntityBillet superGroup) {
        this.superGroup = superGroup;
    }
}
