package app.discovery;

/**
 * Base for SDK errors that carry only a message.
 */
public abstract class SdkException extends Throwable {
    public SdkException(String message) {
        super(message);
    }

    /**
     * Both of these overloads end in the message-only constructor.
     */
    public SdkException(String message, int i) {
        this(message, (Object) null);
    }

    public SdkException(String message, Object cause) {
        this(message);
    }
}
