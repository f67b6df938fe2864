/*
 * Shows a price in three text views, shrinking the text for long prices and hiding all three when
 * there is no price. The three public view fields must be assigned before either setPriceText or
 * hidePrice is called.
 */
package com.fenbelio.adwell.util;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fenbelio.adwell.R;

public class PriceViewHolder
{
    public TextView priceLabelView;
    public TextView priceView;
    public TextView priceFromView;

    private static final int LONG_PRICE_THRESH = 8;

    public void setPriceText(String price, Resources res)
    {
        // Reads the two sizes as whole pixels, which matches the COMPLEX_UNIT_PX unit used when
        // they are applied.
        final float size = res.getDimensionPixelSize(R.dimen.area_small_photo_price_text_size);
        final float sizeReduced = res.getDimensionPixelSize(R.dimen.area_small_photo_price_text_size_reduced);
        setPriceText(price, size, sizeReduced);
    }

    public void setPriceText(String price, float textSize, float textSizeReduced)
    {
        if (price == null) {
            hidePrice();
        }
        else {
            final float size;
            // Strings shorter than 8 characters keep the full size: "$1,250" (6) stays full,
            // "$12,500.00" (10) is reduced.
            if (price.length() < LONG_PRICE_THRESH) {
                size = textSize;
            }
            else {
                size = textSizeReduced;
            }
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            priceView.setText(price);
            priceView.setVisibility(View.VISIBLE);
            priceFromView.setVisibility(View.VISIBLE);
            priceLabelView.setVisibility(View.VISIBLE);
        }
    }

    public void hidePrice()
    {
        // INVISIBLE rather than GONE keeps the views' space, so the layout does not shift when a
        // price appears or vanishes.
        priceView.setVisibility(View.INVISIBLE);
        priceFromView.setVisibility(View.INVISIBLE);
        priceLabelView.setVisibility(View.INVISIBLE);
    }
}
