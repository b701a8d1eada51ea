/*
 * Holds a principal, a discount and a tax as BigDecimal. Only the principal changes after
 * construction, growing by each value passed to accumulate: 10 followed by accumulate(2.5) and
 * accumulate(1) gives 13.5.
 */
package app.document;

import java.math.BigDecimal;

public class MonetaryAmounts {
    private BigDecimal vlrPrincipal;
    private BigDecimal vlrDescuento;
    private final BigDecimal vlrIva;
    private final int defaultDecimals;

    public MonetaryAmounts(BigDecimal principal, BigDecimal discount, BigDecimal tax, int decimals) {
        this.vlrPrincipal = principal;
        this.vlrDescuento = discount;
        this.vlrIva = tax;
        this.defaultDecimals = decimals;
    }

    public BigDecimal getPrincipal() {
        return this.vlrPrincipal;
    }

    public BigDecimal getTax() {
        return this.vlrIva;
    }

    public BigDecimal getDiscount() {
        return this.vlrDescuento;
    }

    public void accumulate(BigDecimal vlrRowPrincipal) {
        this.vlrPrincipal = this.vlrPrincipal.add(vlrRowPrincipal);
    }
}
