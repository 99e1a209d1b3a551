// Stand-in for the device's wallet (Google Pay), which is a device and not rebuilt: an in-memory wallet of tokens
// for this app's process (one per Application). It has no active wallet until one is created; cards are added to it by the push provisioning
// stand-in. The TapAndPay client stand-in and the wallet's own screen (WalletActivity) read and change it.
package standin;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Wallet {
    /** TapAndPay's token states that this wallet uses. */
    public static final int TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3;
    public static final int TOKEN_STATE_ACTIVE = 5;

    /** One card in the wallet. */
    public static final class Token {
        public final String issuerTokenId;
        public final String lastFour;
        public final int serviceProvider;
        public volatile int state;

        Token(String issuerTokenId, String lastFour, int serviceProvider, int state) {
            this.issuerTokenId = issuerTokenId;
            this.lastFour = lastFour;
            this.serviceProvider = serviceProvider;
            this.state = state;
        }
    }

    private static final Map<Context, Wallet> wallets = new WeakHashMap<>();
    private String walletId;
    private final List<Token> tokens = new ArrayList<>();

    private Wallet() {}

    public static synchronized Wallet of(Context context) {
        return wallets.computeIfAbsent(context.getApplicationContext(), c -> new Wallet());
    }

    public synchronized String activeWalletId() {
        return walletId;
    }

    public synchronized String create() {
        if (walletId == null) walletId = "wallet-" + UUID.randomUUID();
        return walletId;
    }

    /** Adds a pushed card, verified by its issuer, and returns its token. */
    public synchronized Token add(String issuerTokenId, String lastFour, int serviceProvider) {
        Token token = new Token(issuerTokenId, lastFour, serviceProvider, TOKEN_STATE_ACTIVE);
        tokens.add(token);
        return token;
    }

    public synchronized List<Token> tokens() {
        return new ArrayList<>(tokens);
    }

    public synchronized Token find(String issuerTokenId) {
        for (Token token : tokens) if (token.issuerTokenId.equals(issuerTokenId)) return token;
        return null;
    }
}
