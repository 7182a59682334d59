/*
 * Unit of a product's shelf-life period, stored as expiredType beside expired.
 */
package ru.vallera.scales.products.exporter.vo;

public enum ExpiredType {
    HOURS,
    DAYS
}
