/*
 * Drives the SIM charge screen opened from the account's option row. It covers the prefilled phone
 * and price, the operator and price pickers, paying from wallet credit, a refusal when the balance
 * is short, and paying online through a browser page. pick opens a picker by focusing its field
 * and then taps one of the dialog's rows. A credit payment is checked afterwards on the wallet
 * screen's balance and its top transaction row.
 */
package co.telvoria.daftarche;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import app.ui.fragment.MyFragment;
import app.ui.fragment.SimChargeFragment;
import app.ui.fragment.WalletFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIM charge (the account screen's "شارژ سیم کارت" row): pickers, pay by credit or online. */
public class SimChargeTest extends AccountTestCase {
	private void openSimCharge(String phone) {
		loginAs(phone);
		launch();
		openAccountOption("شارژ سیم کارت");
		waitForScreen(SimChargeFragment.class);
	}

	/** Focuses the picker field, then taps the picked row of the dialog it opens. */
	private void pick(int field, int row) {
		EditText edit = find(field);
		edit.requestFocus();
		// The picker dialog is shown in response to the focus change, so the main thread must run
		// before the dialog is fetched.
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		clickRow(picker.findViewById(App.recyclerViewId), row);
		// Choosing a row must also close the picker.
		assertTrue(!picker.isShowing());
	}

	private String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	@Test
	public void payingByCreditDebitsTheWalletAndSaysDone() {
		// The wallet is funded before login: 100,000 less the picked 5,000 gives the 95,000
		// balance checked later.
		topUp("09123333333", 100000);
		openSimCharge("09123333333");
		assertEquals("09123333333", text(R.id.edt_phoneNumber));
		assertEquals("1,000 تومان", text(R.id.edt_price));
		pick(R.id.edt_operator, 1);
		assertEquals("ایرانسل", text(R.id.edt_operator));
		// Row 3 of the price picker is the 5,000 amount, which replaces the 1,000 shown by
		// default.
		pick(R.id.edt_price, 3);
		assertEquals("5,000 تومان", text(R.id.edt_price));
		find(R.id.btn_getCharge).performClick();
		// The done dialog is the newest AlertDialog that is showing once the server has answered.
		waitUntil("the done dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(textViews(done.getWindow().getDecorView(), "انجام شد").size() > 0);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(MyFragment.class);
		// The wallet shows the debit, with the operator and the amount that reached the server.
		tapAccountOption(activity().getString(R.string.wallet));
		waitForScreen(WalletFragment.class);
		waitUntil("the balance", () -> text(R.id.txt_wallet).equals("95,000"));
		RecyclerView transactions = find(R.id.recyclerView);
		waitUntil("the charge's transaction", () -> transactions.findViewHolderForAdapterPosition(0) != null);
		// The transaction text joins the operator, the amount without separators and the phone
		// number.
		assertTrue(textViews(transactions.findViewHolderForAdapterPosition(0).itemView, "خرید شارژ ایرانسل 5000 تومان برای 09123333333").size() == 1);
	}

	@Test
	public void aShortBalanceShowsTheServersMessage() {
		// This number is never topped up, so the server refuses the charge and the screen stays
		// open.
		openSimCharge("09124444444");
		pick(R.id.edt_operator, 0);
		find(R.id.btn_getCharge).performClick();
		waitUntil("the server's message", () -> "موجودی کیف پول کافی نیست. موجودی: 0 تومان".equals(latestToast()));
		assertTrue(top() instanceof SimChargeFragment);
	}

	@Test
	public void payingOnlineOpensThePaymentPage() throws IOException {
		openSimCharge("09124444444");
		pick(R.id.edt_operator, 2);
		find(R.id.rdo_online).performClick();
		find(R.id.btn_getCharge).performClick();
		// A one-element array lets the lambda store the started intent while the wait polls for
		// it.
		Intent[] browser = new Intent[1];
		waitUntil("the payment page", () -> (browser[0] = shadowOf(activity()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		String page = webPage(browser[0].getDataString());
		assertTrue(page.contains("خرید شارژ رایتل 1000 تومان برای 09124444444"));
		// The page still reports the order as unpaid because the test never pays it.
		assertTrue(page.contains("unpaid"));
		waitForScreen(MyFragment.class);
	}
}
