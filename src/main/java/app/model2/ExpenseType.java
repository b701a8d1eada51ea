/*
 * Immutable pair of a type code and its description, the kind of value
 * DatabaseFacade.findExpenseType returns for Expense.findLabel.
 */
package app.model2;

public class ExpenseType {

    private final String code;
    private final String description;

    public ExpenseType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

}
