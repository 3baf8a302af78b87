package com.pelvatix.rewards.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.standin.RewardsServer;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own phone, and close
     * shuts its screens afterwards.
     */
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.closeAll();
    }

    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    private static String alert() {
        // Reads whichever dialog opened last, so a stale dialog from an earlier step is returned
        // if the expected one never appeared.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper after the click lets the work the button posts, such as
        // dismissing or navigating, run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the home screen to the catalog, then to a product's page. */
    private void openProduct(String name) throws Exception {
        phone.open(new Intent(phone.app, MyRewardsActivity.class));
        phone.settle();
        assertTrue(phone.tap("Redeem Points"));
        phone.settle();
        assertTrue(phone.tap(name));
        phone.settle();
    }

    private void back() throws Exception {
        // Finishing the current activity and settling returns to the screen below; two calls go
        // from a product page back past the catalog to the rewards home.
        phone.current().finish();
        phone.settle();
    }

    @Test
    public void anItemFromTheCatalogIsOrderedAndItsPointsLeaveTheBalance() throws Exception {
        RewardsServer.Member dan = Member.signIn(phone, "dan", true);
        openProduct("Movie ticket");
        // The points spinner's selected row is the default option, which is what gets added when
        // the selection is left alone.
        assertEquals("400 pts = One ticket", ((TextView) ((Spinner) phone.current().findViewById(R.id.spinner_points_value)).getSelectedView()).getText().toString());
        phone.tap("Add to Cart");
        assertEquals("Item added to your cart.", alert());
        back();
        back();
        phone.tap("Shopping Cart");
        phone.settle();
        // The cart total puts the option label in parentheses, unlike the spinner's "pts = label"
        // form.
        assertEquals("400 pts (One ticket)", text(R.id.total_value));
        phone.tap("Check Out");
        phone.settle();
        assertEquals(CheckoutActivity.class, phone.current().getClass());
        assertEquals("Dan Member", text(R.id.customer_name));

        phone.tap("Place Your Order");
        phone.settle();
        assertEquals("Your order has been placed.", alert());
        assertEquals(1, dan.orders.size());
        assertEquals("MOV-1", dan.orders.get(0).itemId);
        assertEquals("dan", dan.orders.get(0).vzId);
        assertEquals("Springfield", dan.orders.get(0).address.get("city").getAsString());
        // The 400 points leave the balance as soon as the order is placed, and a successful order
        // empties the cart.
        assertEquals(1100, dan.available());
        assertTrue(Cart.isCartEmpty());

        // OK goes back to the rewards home, which reloads the summary the order expired
        ok();
        phone.settle();
        assertEquals(MyRewardsActivity.class, phone.current().getClass());
        assertEquals("1,100", text(R.id.total_points_for_event_info));
        // The server records the order as a single 400-point redemption.
        assertEquals(400, dan.redemptions.get(0).points);
    }

    @Test
    public void theCartTakesOneItemWithinTheBalanceAndCanBeEmptied() throws Exception {
        Member.signIn(phone, "eve", true);
        openProduct("Gift card");
        ((Spinner) phone.current().findViewById(R.id.spinner_points_value)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        phone.tap("Add to Cart");
        assertEquals("You do not have enough points.", alert());
        ok();
        ((Spinner) phone.current().findViewById(R.id.spinner_points_value)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        phone.tap("Add to Cart");
        assertEquals("Item added to your cart.", alert());
        ok();
        phone.tap("Add to Cart");
        // A second add is refused even though the balance would allow it: the cart holds one item
        // at most.
        assertEquals("The cart cannot hold more items.", alert());
        ok();

        back();
        back();
        phone.tap("Shopping Cart");
        phone.settle();
        assertEquals("1,000 pts ($10 card)", text(R.id.total_value));
        ((ShoppingCartFragment) ((ShoppingCartActivity) phone.current()).getSupportFragmentManager().findFragmentById(android.R.id.content))
                .onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menuEdit)));
        // Idling after the Edit option lets the cart redraw in edit mode, where the Delete control
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.tap("Delete"));
        phone.settle();
        assertTrue(Cart.isCartEmpty());
        // Once the only item is deleted, the cart list falls back to its empty view.
        assertEquals("Your cart is empty.", text(R.id.emptyview));
    }

    @Test
    public void doneWithoutTouchingTheValueKeepsTheItemsOption() throws Exception {
        Member.signIn(phone, "oli", true);
        openProduct("Movie ticket");
        ((Spinner) phone.current().findViewById(R.id.spinner_points_value)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        phone.tap("Add to Cart");
        ok();
        back();
        back();
        phone.tap("Shopping Cart");
        phone.settle();
        // Choosing Edit twice enters and then leaves edit mode without touching the value spinner;
        // the total must keep option 1, "750 pts (Two tickets)", and not revert to the default
        // 400-point option.
        ShoppingCartFragment cart = (ShoppingCartFragment) ((ShoppingCartActivity) phone.current()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        MenuItemWrapper edit = new MenuItemWrapper(new RoboMenuItem(R.id.menuEdit));
        cart.onOptionsItemSelected(edit);
        shadowOf(Looper.getMainLooper()).idle();
        cart.onOptionsItemSelected(edit);
        phone.settle();
        assertEquals("750 pts (Two tickets)", text(R.id.total_value));
    }

    @Test
    public void anItemCostingExactlyTheBalanceGoesIntoTheCart() throws Exception {
        RewardsServer.Member gus = Member.signIn(phone, "gus", true);
        // A 300-point redemption made elsewhere lowers the balance to exactly the Headphones'
        // cost; the add must still succeed, so the balance check accepts equality.
        gus.redemptions.add(new RewardsServer.Entry(990, "Spent elsewhere", 300, new Date()));
        openProduct("Headphones");
        phone.tap("Add to Cart");
        assertEquals("Item added to your cart.", alert());
    }

    @Test
    public void anOrderTheServerRefusesKeepsTheCart() throws Exception {
        RewardsServer.Member fay = Member.signIn(phone, "fay", true);
        openProduct("Headphones");
        phone.tap("Add to Cart");
        ok();
        // Spending 1000 points on the server after the item is in the cart leaves too little for
        // the order, so the server refuses it at checkout; checkout is started directly rather
        // than through the cart screen.
        fay.redemptions.add(new RewardsServer.Entry(990, "Spent elsewhere", 1000, new Date()));
        phone.current().startActivity(new Intent(phone.app, CheckoutActivity.class));
        phone.settle();
        phone.tap("Place Your Order");
        phone.settle();
        assertEquals("Your order could not be placed. Please try again.", alert());
        assertTrue(fay.orders.isEmpty());
        // A refused order records nothing on the server and leaves the cart as it was.
        assertTrue(!Cart.isCartEmpty());
    }
}
