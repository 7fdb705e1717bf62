// Stand-in for the host platform's Status (the real one is handed in by the host and is not available).
package com.ellefen.common.connection;

public class Status {
    private boolean valid;
    private String message;

    public Status(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
