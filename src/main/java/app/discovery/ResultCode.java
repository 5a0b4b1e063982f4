package app.discovery;

/**
 * Outcomes, each paired with a fixed integer code: SUCCEEDED is 4, FAILED is 9.
 */
public enum ResultCode {
    SUCCEEDED(4),
    FAILED(9);
    
    public final int code;

    private ResultCode(int i) {
        this.code = i;
    }
}
