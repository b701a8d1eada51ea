package app.pricing;

import android.content.Context;

import app.clients.Client;
import app.database.DatabaseFacade;
import app.document.model.SalePrice;

/**
 * Sale price of an article for a customer: the price (PVP) of the article, colour and size in the
 * customer's rate. The caller holds the database open.
 */
public final class ArticlePriceResolver {

    private ArticlePriceResolver() {
    }

    /**
     * @return the price, or 0 when the customer's rate has no price for that colour and size.
     */
    public static float resolvePrice(int articleId, String color, int size, int customerId, Context context) {
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        Client customer = db.findAccount(customerId);
        int rate = customer != null ? customer.getTarifa() : 0;
        SalePrice price = db.getRecord(articleId, color != null ? color : "   ", size, rate);
        return price != null ? price.getPrice() : 0.0F;
    }
}
