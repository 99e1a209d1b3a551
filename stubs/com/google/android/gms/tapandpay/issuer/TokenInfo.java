// Stand-in for TapAndPay's TokenInfo (not served): one card of the in-memory wallet stand-in.
package com.google.android.gms.tapandpay.issuer;

import standin.Wallet;

public class TokenInfo {
    private final Wallet.Token token;

    public TokenInfo(Wallet.Token token) {
        this.token = token;
    }

    public String getIssuerTokenId() { return token.issuerTokenId; }

    public String getFpanLastFour() { return token.lastFour; }

    public int getTokenState() { return token.state; }

    public int getTokenServiceProvider() { return token.serviceProvider; }
}
