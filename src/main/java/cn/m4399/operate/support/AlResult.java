/*
 * Carries an outcome: a numeric code, a success flag, a message and optional typed data.
 */
package cn.m4399.operate.support;

public class AlResult<T> {
    public static final AlResult<Void> OK = new AlResult<>(200, true, "success");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * Resolves the message text from a string resource at construction.
     */
    public AlResult(int code, boolean success, int msgResId) {
        this(code, success, Res.getString(msgResId));
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * Copies the code, success flag and message of base and attaches new data, which may be of
     * another type than base's.
     */
    public AlResult(AlResult<?> base, T data) {
        this(base.code, base.success, base.message, data);
    }

    public int code() {
        return this.code;
    }

    public boolean success() {
        return this.success;
    }

    public String message() {
        return this.message;
    }

    public T data() {
        return this.data;
    }
}
