// Stand-in for the wallet app's own screens (a device, not rebuilt): creating a wallet, completing a card's
// identity check (tokenize) and viewing a card. The person confirms or cancels; the answer goes back to the
// caller as the activity result, as the wallet does on a device.
package standin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WalletActivity extends Activity {
    public static final String ACTION_CREATE_WALLET = "standin.wallet.CREATE_WALLET";
    public static final String ACTION_TOKENIZE = "standin.wallet.TOKENIZE";
    public static final String ACTION_VIEW_TOKEN = "standin.wallet.VIEW_TOKEN";
    public static final String EXTRA_ISSUER_TOKEN_ID = "issuer_token_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = String.valueOf(getIntent().getAction());
        Wallet.Token token = Wallet.of(this).find(String.valueOf(getIntent().getStringExtra(EXTRA_ISSUER_TOKEN_ID)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        layout.addView(message);
        setContentView(layout);
        if (action.equals(ACTION_VIEW_TOKEN)) {
            message.setText(token == null ? "Card not found" : "Card •••• " + token.lastFour + ", state " + token.state);
            return;
        }
        message.setText(action.equals(ACTION_CREATE_WALLET) ? "Create a wallet on this device?"
            : "Verify card •••• " + (token == null ? "?" : token.lastFour) + "?");
        Button confirm = new Button(this);
        confirm.setText("Continue");
        confirm.setOnClickListener(v -> {
            if (action.equals(ACTION_CREATE_WALLET)) {
                Wallet.of(this).create();
            } else if (token != null) {
                token.state = Wallet.TOKEN_STATE_ACTIVE;
            }
            setResult(RESULT_OK);
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(confirm);
        layout.addView(cancel);
    }
}
