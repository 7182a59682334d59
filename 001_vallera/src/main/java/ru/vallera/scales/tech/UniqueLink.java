/*
 * Key that pairs a scales code with a number. Two links are equal only when both carry non-null,
 * equal codes and numbers, and the hash depends on the number alone.
 */
package ru.vallera.scales.tech;

public class UniqueLink {
    private String scalesCode;
    private Integer number;

    public UniqueLink(String scalesCode, Integer number) {
        this.scalesCode = scalesCode;
        this.number = number;
    }

    @Override
    public boolean equals(Object another) {
        UniqueLink alien;
        // If either field is null, the link equals no other link, not even itself.
        return another instanceof UniqueLink &&
                (alien = (UniqueLink) another).getScalesCode() != null && alien.getScalesCode().equals(getScalesCode()) &&
                alien.getNumber() != null && alien.getNumber().equals(getNumber());
    }

    @Override
    public int hashCode() {
        // The hash is the number itself, so number 42 gives 42 and null gives 0. Links with the
        // same number but different codes share a hash bucket.
        return getNumber() == null ? 0 : getNumber();
    }

    @Override
    public String toString() {
        return String.format("unique-link [scales-code: %s; plu-number: %s]", getScalesCode(), getNumber());
    }

    /* getters */

    public String getScalesCode() { return scalesCode; }

    public Integer getNumber() { return number; }
}
