package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model2.Expense;

/** An expense is stored under its year, channel and number, found again there, and edited in place. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseDaoTest {

    @Test
    public void savedExpenseIsFoundAndEditedUnderItsKey() {
        DatabaseFacade db = DatabaseFacade.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.insertExpenseType(new app.model2.ExpenseType("DIETA", "Dietas"));
        // year 2026, channel 7, new number, representative 3, employee 12, as the expense screen builds it
        Expense expense = new Expense(2026, 7, 0, 1000L, 3, 12, "DIETA", "comida", 12.5, 0);
        int number = db.insertExpense(expense);
        expense.setOrder(number);

        assertTrue(db.existsExpense(2026, 7, number));
        Expense stored = db.getExpense(2026, 7, number);
        assertEquals(12, stored.getCode());
        assertEquals("comida", stored.getNote());

        stored.setNote("cena");
        stored.markClosed();
        db.updateExpense(stored);
        Expense edited = db.getExpense(2026, 7, number);
        db.close();
        assertEquals("cena", edited.getNote());
        assertEquals(Expense.STATE_CLOSED, edited.getState());
    }
}
