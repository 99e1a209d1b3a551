/*
 * Maps a card-type name such as "Visa" or "Cash" to a bundled card drawable and puts it into an
 * ImageView. getTinyImageResourceIdForCreditCardType does the name lookup and returns 0 when
 * nothing matches. The tiny setter uses that lookup, then resizes the view to a fixed square with
 * margins. setImageResourceIdForCreditCardType keeps its own chain of names and only swaps the
 * image. Every image is set through FS.Resources_setImageResource, not directly on the view.
 */
package net.nordedex.helper;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quatalor.core.R;
import com.fullstory.FS;

public class ImageResourceLoader {

    /**
     * Each name is compared whole and case-insensitively, so "visa electron" reaches the Visa
     * Electron branch and not Visa, because equality is not a prefix test. Null or any unlisted
     * name leaves id at 0, which callers treat as no image.
     */
    public static int getTinyImageResourceIdForCreditCardType(String type) {
        int id = 0;

        if (type != null) {
            if (type.equalsIgnoreCase("American Express")) {
                id = R.drawable.creditcard_american_express;
            } else if (type.equalsIgnoreCase("Cash")) {
                id = R.drawable.creditcard_cash;
            } else if (type.equalsIgnoreCase("Diners Club")) {
                id = R.drawable.creditcard_diners_club;
            } else if (type.equalsIgnoreCase("Discover") ||
                    type.equalsIgnoreCase("D\u00e9couvrir")) {
                id = R.drawable.creditcard_discover;
            } else if (type.equalsIgnoreCase("JCB")) {
                id = R.drawable.creditcard_jcb;
            } else if (type.equalsIgnoreCase("Maestro")) {
                id = R.drawable.creditcard_maestro;
            } else if (type.equalsIgnoreCase("MasterCard")) {
                id = R.drawable.creditcard_mastercard;
            } else if (type.equalsIgnoreCase("Visa")) {
                id = R.drawable.creditcard_visa;
            } else if (type.equalsIgnoreCase("Dankort")) {
                id = R.drawable.creditcard_dankort;
            } else if (type.equalsIgnoreCase("Visa Electron")) {
                id = R.drawable.creditcard_visaelectron;
            } else if (type.equalsIgnoreCase("Laser")) {
                id = R.drawable.creditcard_laser;
            }
        }

        return id;

    }

    /**
     * The parameter is matched against the same card-type names as the lookup above, except that
     * "Cash" has no branch here. Null clears the image, and an unlisted name leaves whatever image
     * the view already shows.
     */
    public static void setImageResourceIdForCreditCardType(ImageView imageView, String cardNumber) {
        if (imageView == null)
            return;

        if (cardNumber == null) {
            imageView.setImageDrawable(null);
        } else if (cardNumber.equalsIgnoreCase("American Express")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_american_express);
        } else if (cardNumber.equalsIgnoreCase("Diners Club")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_diners_club);
        } else if (cardNumber.equalsIgnoreCase("Discover") ||
                cardNumber.equalsIgnoreCase("D\u00e9couvrir")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_discover);
        } else if (cardNumber.equalsIgnoreCase("JCB")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_jcb);
        } else if (cardNumber.equalsIgnoreCase("Maestro")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_maestro);
        } else if (cardNumber.equalsIgnoreCase("MasterCard")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_mastercard);
        } else if (cardNumber.equalsIgnoreCase("Visa")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_visa);
        } else if (cardNumber.equalsIgnoreCase("Dankort")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_dankort);
        } else if (cardNumber.equalsIgnoreCase("Visa Electron")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_visaelectron);
        } else if (cardNumber.equalsIgnoreCase("Laser")) {
            FS.Resources_setImageResource(imageView, R.drawable.creditcard_laser);
        }
    }

    public static void setTinyImageResourceIdForCreditCardType(ImageView imageView, String type) {
        // Uses 5 on every side, and these values go through dp2px like the size below.
        setTinyImageResourceIdForCreditCardType(imageView, type, 5, 5, 5, 5);
    }

    public static void setTinyImageResourceIdForCreditCardType(ImageView imageView, String type, int leftPaddingPx, int topPaddingPx, int rightPaddingPx, int bottomPaddingPx) {

        if (imageView == null)
            return;

        if (type == null) {
            imageView.setImageDrawable(null);
        } else {

            int id = getTinyImageResourceIdForCreditCardType(type);

            if (id != 0) {
                FS.Resources_setImageResource(imageView, id);
            } else {
                // An unknown type returns here before the layout is touched, so the view keeps its
                // old image and its old layout params.
                return;
            }

            ViewGroup.MarginLayoutParams layoutParams;

            // New params replace the existing ones, so any weight, rules or other settings on the
            // old params are dropped. Only LinearLayout params keep that type; anything else,
            // including a view with no params, gets RelativeLayout params.
            if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                layoutParams = new LinearLayout.LayoutParams((int) HelperFunctions.dp2px(imageView.getContext().getResources(), 20), (int) HelperFunctions.dp2px(imageView.getContext().getResources(), 20));
            } else {
                layoutParams = new RelativeLayout.LayoutParams((int) HelperFunctions.dp2px(imageView.getContext().getResources(), 20), (int) HelperFunctions.dp2px(imageView.getContext().getResources(), 20));
            }


            // Despite their Px names, the margin arguments are passed through dp2px, so a value of
            // 5 is converted the same way as the 20 used for the width and height.
            layoutParams.setMargins((int) HelperFunctions.dp2px(imageView.getContext().getResources(), leftPaddingPx), (int) HelperFunctions.dp2px(imageView.getContext().getResources(), topPaddingPx), (int) HelperFunctions.dp2px(imageView.getContext().getResources(), rightPaddingPx), (int) HelperFunctions.dp2px(imageView.getContext().getResources(), bottomPaddingPx));

            imageView.setLayoutParams(layoutParams);
        }
    }
}
