package co.telvoria.daftarche;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.ui.fragment.LoginFragment;
import app.ui.fragment.SupportFragment;
import app.ui.fragment.TermsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The links in the login screen's helper text. */
public class LoginLinksTest extends AppTestCase {
	/** Taps the link on the text in the login helper text, as a tap on that word does. */
	private void clickLink(String text) {
		waitUntil("the link " + text, () -> shows(text));
		TextView helper = textViews(top().getView(), text).get(0);
		Spanned spanned = (Spanned) helper.getText();
		int at = spanned.toString().indexOf(text);
		for (ClickableSpan span : spanned.getSpans(at, at + text.length(), ClickableSpan.class))
			span.onClick(helper);
		idle();
	}

	@Test
	public void theTermsLinkLoadsTheTermsPageFromTheServer() throws Exception {
		launch();
		clickLink("قوانین دفترچه");
		waitForScreen(TermsFragment.class);
		WebView web = find(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "api/terms.html", url);
		// Robolectric's WebView fetches nothing: the page it was given is fetched here as a WebView would.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("قوانین و مقررات"));
		}
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.INVISIBLE, find(R.id.progressBar).getVisibility());
	}

	@Test
	public void leavingTheTermsBeforeThePageHasLoadedIsQuiet() {
		launch();
		clickLink("قوانین دفترچه");
		waitForScreen(TermsFragment.class);
		WebView web = find(R.id.webView);
		activity().onBackPressed();
		waitForScreen(LoginFragment.class);
		// The WebView goes on loading the page, and tells its client when it has.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theSupportLinkOpensTheSupportPageAndBackReturns() {
		launch();
		clickLink("ورود به پشتیبانی");
		waitForScreen(SupportFragment.class);
		waitUntil("the support page", () -> shows("پشتیبانی و راهنما") && shows("ساعات پاسخگویی"));
		activity().onBackPressed();
		idle();
		waitForScreen(LoginFragment.class);
		assertEquals(0, activity().getFragmentCount());
	}
}
