/*
 * Stores cart rows, each an option id and quantity, and checks orders against the available
 * balance in the stored rewards summary. Point costs come from each row's option; canAdd counts
 * what is already in the cart, canEdit does not.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class Cart extends Model
{
	public String orderNbr;
	public String itemId;
	public int quantity;
	public int shipmentChoiceId;

	public static boolean canAdd(String prodItemCode, String itemActionId, int quantity)
	{
		RewardsSummary.Summary summary = new Select().from(RewardsSummary.Summary.class).executeSingle();
		// Finds the product by code, then the option by id among that product's rows only, through
		// _pid.
		Product.Item item = new Select().from(Product.Item.class).where("code=?", String.valueOf(prodItemCode)).executeSingle();
		if (item != null)
		{
			Product.Option option = new Select().from(Product.Option.class)
					.where("id=? and _pid =" + item.getId(), String.valueOf(itemActionId)).executeSingle();
			if (option != null && option.points * quantity <= summary.available)
			{
				// The option's points times quantity plus the cart total is compared, so
				// landing exactly on the balance is allowed. Example: available 1000, cart 600,
				// option 400 gives true.
				return (option.points * quantity + totalCartPoints() <= summary.available);
			}
			
		}
		return false;
	}

	public static boolean canEdit(String prodItemCode, String itemActionId, int quantity) {
		RewardsSummary.Summary summary = new Select().from(RewardsSummary.Summary.class).executeSingle();
		Product.Item item = new Select().from(Product.Item.class).where("code=?", String.valueOf(prodItemCode)).executeSingle();
		if (item != null) {
			Product.Option option = new Select().from(Product.Option.class)
					.where("id=? and _pid =" + item.getId(), String.valueOf(itemActionId)).executeSingle();
			// Checks only this line's cost, not the rest of the cart; example: available 1000,
			// option 400, quantity 2 passes since 800 fits.
			if (option != null && option.points * quantity <= summary.available) {
				return (option.points <= summary.available);				
			}
			
		}
		return false;
	}

	public static void updateCart(String itemActionId, int quantity) {
		// Edits only the first stored row; with no rows nothing is saved.
		Cart cartItem = new Select().from(Cart.class).executeSingle();
		if (cartItem != null) {
			cartItem.itemId = itemActionId;
			cartItem.quantity = quantity;
			cartItem.save();
		}
	}


	public static boolean isCartEmpty()
	{
		Cart cartItem = new Select().from(Cart.class).executeSingle();
		return cartItem == null;
	}

	public static int totalCartPoints()
	{
		int total = 0;
	
		// Adds points times quantity for every row, matching the option by id alone; an empty cart
		// gives 0. Example: rows of 2 x 400 and 1 x 150 give 950.
		List<Cart> cartItems = new Select().from(Cart.class).execute();
		Product.Option option;
		for(Cart carItem : cartItems)
		{
			option = new Select().from(Product.Option.class).where("id=?", String.valueOf(carItem.itemId)).executeSingle();
			total += (option.points * carItem.quantity);
		}

		return total;
	}

}
