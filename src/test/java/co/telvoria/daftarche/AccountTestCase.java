package co.telvoria.daftarche;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.BaseModel;
import app.model.OptionModel;
import app.ui.adapter.BinderAdapter;
import app.ui.fragment.MainFragment;
import app.ui.fragment.MyFragment;

/** Tests of the screens the account screen (home's toolbar "my") opens. */
public abstract class AccountTestCase extends AppTestCase {
	/** Opens the account screen from home and waits for its rows. */
	protected void openAccount() {
		waitForScreen(MainFragment.class);
		clickMenuItem(R.id.item_my);
		waitForScreen(MyFragment.class);
		waitUntil("the account's rows", () -> accountRows().getAdapter().getItemCount() > 1);
	}

	protected RecyclerView accountRows() {
		return top().getView().findViewById(R.id.recyclerView);
	}

	/** Opens the account screen, then taps its option row with the title. */
	protected void openAccountOption(String title) {
		openAccount();
		tapAccountOption(title);
	}

	/** Launches the app, opens the account screen past the create-a-profile prompt if it shows, and taps the row. */
	protected void launchToAccountOption(String title) {
		launch();
		openAccount();
		idle();
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tapAccountOption(title);
	}

	/** Taps the account screen's option row with the title. */
	protected void tapAccountOption(String title) {
		RecyclerView rows = accountRows();
		int position = 0;
		for (BaseModel m : ((BinderAdapter) rows.getAdapter()).getItems()) {
			if (m instanceof OptionModel && title.equals(((OptionModel) m).getTitle()))
				break;
			position++;
		}
		rows.scrollToPosition(position);
		clickRow(rows, position);
	}

	/** The page at the address, as a browser gets it. */
	protected static String webPage(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
