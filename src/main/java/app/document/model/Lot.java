package app.document.model;

import java.util.Calendar;

import app.database.DatabaseFacade;

/**
 * Fields are not final but have no setters, so the constructors fix their values.
 */
public class Lot {

    private String code;
    private int articleId;
    private long expiryDate;
    private long timestamp;

    public Lot(String code, int articleId, long expiryDate, long timestamp) {
        this.code = code;
        this.articleId = articleId;
        this.expiryDate = expiryDate;
        this.timestamp = timestamp;
    }

    /**
     * Empty instance. With a null code, loadStock returns null, while loadArticle still queries
     * with id 0.
     */
    public Lot() {
        this.code = null;
        this.articleId = 0;
        this.expiryDate = 0;
        this.timestamp = 0;
    }

    public Article loadArticle(DatabaseFacade database) {
        return database.findCategory(articleId);
    }

    public int getArticleId() {
        return articleId;
    }

    public String getCode() {
        return code;
    }

    /**
     * A date of 0 yields null.
     */
    public Calendar getExpiryDate() {
        Calendar result = null;
        if (expiryDate != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(expiryDate);
        }
        return result;
    }

    public long getExpiryDateMillis() {
        return expiryDate;
    }

    /**
     * Returns null without a query when the lot code is null. The warehouse id is passed to the query
     * unchanged.
     */
    public StockLot loadStock(DatabaseFacade database, int warehouseId) {
        StockLot result = null;
        if (this.code != null) {
            result = database.findStockLot(this.code, this.articleId, warehouseId);
        }
        return result;
    }
}
