// Stand-in for Google's TapAndPayClient (not served; the wallet is a device): answers from the in-memory wallet
// stand-in with real play-services Tasks, and opens the wallet's screens (standin.WalletActivity) for a result.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tapandpay.issuer.ViewTokenRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import standin.Wallet;
import standin.WalletActivity;

public class TapAndPayClient {
    /** TapAndPay status codes: no active wallet, token not found. */
    static final int NO_ACTIVE_WALLET = 15002;
    static final int TOKEN_NOT_FOUND = 15003;

    private final Context context;

    TapAndPayClient(Context context) {
        this.context = context;
    }

    public Task<String> getActiveWalletId() {
        String walletId = Wallet.of(context).activeWalletId();
        return walletId != null ? Tasks.forResult(walletId) : failure(NO_ACTIVE_WALLET);
    }

    public void createWallet(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, WalletActivity.class)
            .setAction(WalletActivity.ACTION_CREATE_WALLET), requestCode);
    }

    public Task<List<TokenInfo>> listTokens() {
        if (Wallet.of(context).activeWalletId() == null) return failure(NO_ACTIVE_WALLET);
        List<TokenInfo> infos = new ArrayList<>();
        for (Wallet.Token token : Wallet.of(context).tokens()) infos.add(new TokenInfo(token));
        return Tasks.forResult(infos);
    }

    public Task<TokenStatus> getTokenStatus(int tokenServiceProvider, String issuerTokenId) {
        Wallet.Token token = issuerTokenId == null ? null : Wallet.of(context).find(issuerTokenId);
        return token != null && token.serviceProvider == tokenServiceProvider
            ? Tasks.forResult(new TokenStatus(token.state)) : failure(TOKEN_NOT_FOUND);
    }

    public Task<PendingIntent> viewToken(ViewTokenRequest request) {
        Wallet.Token token = Wallet.of(context).find(request.issuerTokenId);
        if (token == null || token.serviceProvider != request.tokenServiceProvider) return failure(TOKEN_NOT_FOUND);
        Intent view = new Intent(context, WalletActivity.class).setAction(WalletActivity.ACTION_VIEW_TOKEN)
            .putExtra(WalletActivity.EXTRA_ISSUER_TOKEN_ID, token.issuerTokenId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Tasks.forResult(PendingIntent.getActivity(context, 0, view,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void tokenize(Activity activity, String issuerTokenId, int tokenServiceProvider, String displayName,
            int network, int requestCode) {
        // Only the issuer token id reaches WalletActivity; tokenServiceProvider, displayName and
        // network are dropped. TapAndPay's tokenize passes them on to its own flow.
        activity.startActivityForResult(new Intent(activity, WalletActivity.class)
            .setAction(WalletActivity.ACTION_TOKENIZE)
            .putExtra(WalletActivity.EXTRA_ISSUER_TOKEN_ID, issuerTokenId), requestCode);
    }

    private static <T> Task<T> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
