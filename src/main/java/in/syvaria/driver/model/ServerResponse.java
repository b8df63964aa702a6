package in.syvaria.driver.model;

/**
 * The server's answer to every action: status, an error code from Constants.Response when the
 * status is false, and the action's data.
 */
public class ServerResponse<T> {
    private boolean status;
    private Integer errorCode;
    private T data;

    public boolean getStatus() {
        return status;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public T getData() {
        return data;
    }
}
