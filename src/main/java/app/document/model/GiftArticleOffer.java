/*
 * Holds one gift article of an offer. Offer.loadGroups returns lists of these, querying with the
 * offer's key on each call.
 */
package app.document.model;

/**
 * A gift article of an offer (OFERTAS_ARTICULOS_REGALO row), as GiftArticleOfferDao reads it.
 */
public class GiftArticleOffer {

    private char offerType;
    private String offerCode;
    private int rateCode;
    private int customerCode;
    private int index;
    private int articleId;

    /**
     * rateCode, customerCode, index and articleId are all int, so a slip in argument order among
     * them still compiles.
     */
    public GiftArticleOffer(char offerType, String offerCode, int rateCode, int customerCode, int index, int articleId) {
        this.offerType = offerType;
        this.offerCode = offerCode;
        this.rateCode = rateCode;
        this.customerCode = customerCode;
        this.index = index;
        this.articleId = articleId;
    }

    public char getOfferType() {
        return offerType;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public int getRateCode() {
        return rateCode;
    }

    public int getCustomerCode() {
        return customerCode;
    }

    public int getIndex() {
        return index;
    }

    public int getArticleId() {
        return articleId;
    }

    /**
     * Aliases: getCode returns offerCode, getType returns offerType, getRateId returns rateCode
     * and getCustomerId returns customerCode.
     */
    public String getCode() {
        return offerCode;
    }

    public char getType() {
        return offerType;
    }

    public int getRateId() {
        return rateCode;
    }

    public int getCustomerId() {
        return customerCode;
    }
}
