package pipeline;

/**
 * Thrown by a pipeline stage (app.pipeline) that cannot process its input.
 */
public class StageException extends Exception {

    public StageException(String message) {
        super(message);
    }
}
