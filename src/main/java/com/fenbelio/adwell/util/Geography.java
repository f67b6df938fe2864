package com.fenbelio.adwell.util;

import com.fenbelio.adwell.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Geographical data and operations for Dwell clients. */
public class Geography
{
    private static final String LOG_TAG = "Geography";

    private static enum Currency
    {
        AUD,
        CAD,
        EUR,
        GBP,
        USD,
    }

    /**
     * Membership here only selects the EUR price string. Lookups are case-sensitive, so codes must
     * be uppercase; "de" falls back to the default price.
     */
    private static final String[] EUR_COUNTRIES =
            { "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT",
              "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE" };

    private static final Map<String, Currency> CURRENCIES;
    static
    {
        Map<String, Currency> currencies = new HashMap<String, Currency>();

        currencies.put("AU", Currency.AUD);
        currencies.put("CA", Currency.CAD);
        currencies.put("GB", Currency.GBP);
        currencies.put("US", Currency.USD);

        for (String country : EUR_COUNTRIES)
        {
            currencies.put(country, Currency.EUR);
        }

        // The map is read-only after class initialization, so lookups from any thread need no
        // locking.
        CURRENCIES = Collections.unmodifiableMap(currencies);
    }

    /** Gets the currency for the given country code, or null if no currency is known. */
    private static Currency currency(String country)
    {
        // A null or unlisted code returns null, because HashMap accepts a null key on get().
        return CURRENCIES.get(country);
    }

    /** For a given country, gets the resource id of the proper price string for it. */
    public static int priceResourceId(String country)
    {
        Currency currency = currency(country);

        if (currency != null)
        {
            switch (currency)
            {
                case AUD: return R.string.price_aud;
                case CAD: return R.string.price_cad;
                case EUR: return R.string.price_eur;
                case GBP: return R.string.price_gbp;
                case USD: return R.string.price_usd;
            }
        }

        if (Log.v()) Log.v(LOG_TAG, "No known currency format for " + country);
        // Any country without a known currency gets the default price string.
        return R.string.price_default;
    }
}
