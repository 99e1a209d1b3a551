// Stand-in for TapAndPay's TokenStatus (not served): a token's state in the wallet stand-in.
package com.google.android.gms.tapandpay.issuer;

public class TokenStatus {
    private final int tokenState;

    public TokenStatus(int tokenState) {
        this.tokenState = tokenState;
    }

    public int getTokenState() { return tokenState; }
}
