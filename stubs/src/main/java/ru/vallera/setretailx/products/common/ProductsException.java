/*
 * Stand-in for the retail server's products module exception (stubs/).
 */
package ru.vallera.setretailx.products.common;

public class ProductsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductsException(String message) {
        super(message);
    }
}
