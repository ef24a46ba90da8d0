package common;

/** One call of an action: the parsed command and the status it leaves (2 after "return"). */
public class CommandRequest {
    public Object payload;
    public int status;

    public CommandRequest(int status) {
        this.status = status;
    }
}
