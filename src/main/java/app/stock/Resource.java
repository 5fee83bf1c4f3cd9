/*
 * Generic holder that pairs a result value with a Status and an optional message, all set in the
 * constructor and left publicly mutable.
 */
package app.stock;

public class Resource<T> {

    public T data;

    public Status status;

    public String message;

    public Resource(T data, Status status, String message) {
        this.data = data;
        this.status = status;
        this.message = message;
    }

    public enum Status { SUCCESS, ERROR, LOADING, NETWORK_ERROR}

}
