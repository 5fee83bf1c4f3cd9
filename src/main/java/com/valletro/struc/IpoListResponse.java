package com.valletro.struc;

/** The kind of security a chart series belongs to. */
public enum IpoListResponse {
    STOCK, INDEX, WARRANT, CBBC, FUTURES
}
