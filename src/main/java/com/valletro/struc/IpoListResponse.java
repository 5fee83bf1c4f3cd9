package com.valletro.struc;

/**
 * The kind of security a product is.
 */
public enum IpoListResponse {
    STOCK,
    WARRANT,
    CBBC,
    INDEX,
    FUTURES
}
