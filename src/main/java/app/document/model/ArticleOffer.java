/*
 * Holds one offer article row as plain values set once in the constructor, with no setters.
 * Offer.loadResults returns lists of these.
 */
package app.document.model;

/**
 * An article of an offer (OFERTAS_ARTICULOS row), as ArticleOfferDao reads it.
 */
public class ArticleOffer {

    private char oType;
    private String article;
    private int tariffId;
    private int customerId;
    private int index;
    private int articleId;
    private float unitPrice;
    private float discount;
    private float quantity;

    /**
     * Arguments are stored one to one. tariffId, customerId, index and articleId are all int, so
     * passing two of them in swapped order still compiles.
     */
    public ArticleOffer(char oType, String article, int tariffId, int customerId, int index, int articleId, float unitPrice, float discount, float quantity) {
        this.oType = oType;
        this.article = article;
        this.tariffId = tariffId;
        this.customerId = customerId;
        this.index = index;
        this.articleId = articleId;
        this.unitPrice = unitPrice;
        this.discount = discount;
        this.quantity = quantity;
    }

    public char getOType() {
        return oType;
    }

    public String getArticle() {
        return article;
    }

    public int getTariffId() {
        return tariffId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getIndex() {
        return index;
    }

    public int getArticleId() {
        return articleId;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public float getDiscount() {
        return discount;
    }

    public float getQuantity() {
        return quantity;
    }

    /**
     * From here on each getter is an alias: getCode returns article, getId returns articleId,
     * getPrice returns unitPrice and getType returns oType.
     */
    public String getCode() {
        return article;
    }

    public int getId() {
        return articleId;
    }

    public float getPrice() {
        return unitPrice;
    }

    public char getType() {
        return oType;
    }
}
