package request;

/**
 * A stock request with an ascending flag.
 */
public class ModeRequest extends StockRequest {

    public static final Object LOCK = new Object();
    public byte count;
    private byte level = 0x28;  //'('

    @Override
    public void setAscending(final boolean ascending) {
        // '(' marks descending and ')' marks ascending. isAscending reports the ascending state.
        this.level = ascending ? (byte) 0x29 : (byte) 0x28;   // ( or )
    }

    @Override
    public boolean isAscending() {
        return this.level == 0x29;
    }
}
