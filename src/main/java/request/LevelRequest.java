package request;

/**
 * A stock request with level, depth and size settings.
 */
public class LevelRequest extends StockRequest {

    public byte level = 1;
    public byte depth = 5;
    public short size = 40;
    /**
     * Null until assigned, so readers must allow for no tags.
     */
    public String[] tags = null;

}
