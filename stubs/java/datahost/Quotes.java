package datahost;

/**
 * The data host's quotes.
 */
class Quotes {

    static void register(DataHost host) {
    }
}
