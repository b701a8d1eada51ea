package app.document.model;

import android.content.Context;

import es.brasalor.mobile.R;

/**
 * A price list (TARIFAS row), as TariffDb reads it.
 */
public class PriceList {

    private int number;
    private String description;
    private char priceListType;
    private boolean applyScalePrices;
    private boolean applyDiscount;
    private boolean applyOffers;
    private boolean transferTariff;

    public PriceList(int number, String description, char priceListType, boolean applyScalePrices, boolean applyDiscount, boolean applyOffers, boolean transferTariff) {
        this.number = number;
        this.description = description;
        this.priceListType = priceListType;
        this.applyScalePrices = applyScalePrices;
        this.applyDiscount = applyDiscount;
        this.applyOffers = applyOffers;
        this.transferTariff = transferTariff;
    }

    /**
     * A price list with the TARIFAS column defaults: type 'N', every flag on.
     */
    public PriceList(int number, String description) {
        this(number, description, 'N', true, true, true, true);
    }

    public int getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public char getPriceListType() {
        return priceListType;
    }

    public boolean isApplyScalePrices() {
        return applyScalePrices;
    }

    public boolean isApplyDiscount() {
        return applyDiscount;
    }

    public boolean isApplyOffers() {
        return applyOffers;
    }

    public boolean isTransferTariff() {
        return transferTariff;
    }

    public int getId() {
        return number;
    }

    public String getName() {
        return description;
    }

    public String getLabel() {
        return description;
    }

    public char getType() {
        return priceListType;
    }

    public boolean isTransfer() {
        return transferTariff;
    }

    /**
     * A null or empty description falls back to the localized label, a space and the number.
     */
    public String getDisplayName(Context context) {
        if ((description == null) || (description.isEmpty())) {
            return context.getString(R.string.label_tarifa) + ' ' + number;
        }
        return description;
    }

    // The document asks its tariff through these: customer discounts, offers and stepped prices.
    public boolean hasIva() {
        return applyDiscount;
    }

    public boolean hasRetention() {
        return applyOffers;
    }

    public boolean hasRecargo() {
        return applyScalePrices;
    }
}
