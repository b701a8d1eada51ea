/*
 * Holds a price and a minimum price alongside the article, colour, size and tariff identifiers,
 * all fixed by the constructor.
 */
package app.document.model;

/**
 * Immutable. Color is the second argument, before sizeId and tariffId. The ids are all int, so
 * an order slip still compiles.
 */
public class SalePrice {

    private final int articleId;
    private final int sizeId;
    private final int tariffId;
    private final String color;
    /**
     * price and minimumPrice are adjacent float arguments, so swapping them also compiles.
     */
    private final float price;
    private final float minimumPrice;
    private final long timestamp;

    public SalePrice(int articleId, String color, int sizeId, int tariffId, float price, float minimumPrice, long timestamp) {
        this.articleId = articleId;
        this.color = color;
        this.sizeId = sizeId;
        this.tariffId = tariffId;
        this.price = price;
        this.minimumPrice = minimumPrice;
        this.timestamp = timestamp;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getColor() {
        return color;
    }

    public float getMinimumPrice() {
        return minimumPrice;
    }

    public float getPrice() {
        return price;
    }

    public int getSizeId() {
        return sizeId;
    }

    public int getTariffId() {
        return tariffId;
    }
}
