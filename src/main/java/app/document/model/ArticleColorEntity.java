/*
 * Holds one row pairing an article, colour and size with a client, together with that client's
 * code, price, discount and rate. Values are fixed by the constructor, and no method changes them.
 * getCode, getAmount and getModificationDate are aliases for clientCode, price and modifDate.
 */
package app.document.model;

/**
 * A client's own code and price for an article (COD_ART_CLI row), as ClientArticleCodeDao reads it.
 */
public class ArticleColorEntity {

    private int articleId;
    private String color;
    /**
     * The size is an int id, while the colour is a string code.
     */
    private int size;
    private int clientId;
    private String clientCode;
    private float price;
    private float discount;
    private int rate;
    private long modifDate;

    public ArticleColorEntity(int articleId, String color, int size, int clientId, String clientCode, float price, float discount, int rate, long modifDate) {
        this.articleId = articleId;
        this.color = color;
        this.size = size;
        this.clientId = clientId;
        this.clientCode = clientCode;
        this.price = price;
        this.discount = discount;
        this.rate = rate;
        this.modifDate = modifDate;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientCode() {
        return clientCode;
    }

    public float getPrice() {
        return price;
    }

    public float getDiscount() {
        return discount;
    }

    public int getRate() {
        return rate;
    }

    public long getModifDate() {
        return modifDate;
    }

    public String getCode() {
        // Returns the client's own code, not the colour, which only getColor returns.
        return clientCode;
    }

    public float getAmount() {
        return price;
    }

    public long getModificationDate() {
        return modifDate;
    }
}
