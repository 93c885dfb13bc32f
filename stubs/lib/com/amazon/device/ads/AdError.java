// Stand-in for the Amazon ad error given to onAdFailedToLoad: carries a message.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
