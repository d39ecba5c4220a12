/*
 * Tests the login page of MainActivity against the test server in server. loginWith fills the two
 * fields of the current PageViewLogin and clicks the login button. Each test then waits on the
 * page shown, the latest toast or UserInfo. Failures come from changing shared state before each
 * attempt: an empty password, a wrong one, a user record with no userid in server.data, and a
 * serverHost on a port from freePort that the test expects to be unreachable. The server dialog
 * test edits the address, pings a dead and a live address, and checks where confirming stores it.
 */
package com.yw.clouddisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.widget.TextView;

import bean.UserInfo;

import mylib.utils.SPUtils;
import mylib.utils.YWNetworkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	static void loginWith(MainActivity act, String name, String pass) {
		// The cast is unchecked, so callers must be on the login page or a ClassCastException
		// follows.
		PageViewLogin p = (PageViewLogin) act.mainPV.getCurrentPage();
		p.et_login_name.setText(name);
		p.et_login_pass.setText(pass);
		act.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void rightNameAndPasswordOpenDisksAndStoreUser() throws Exception {
		final MainActivity act = start();
		loginWith(act, "zhangsan", "123456");
		waitUntil(() -> act.mainPV.getCurrentPage() instanceof PageViewRootDisk);
		assertEquals("张三", UserInfo.get().userName);
		assertEquals("zhangsan", UserInfo.get().loginName);
	}

	@Test
	public void emptyFieldWrongPasswordAndUnreachableServerEachToast() throws Exception {
		final MainActivity act = start();
		loginWith(act, "zhangsan", "");
		// This is asserted without waitUntil, so the empty-field toast must appear synchronously
		// on the click.
		assertEquals(act.getString(R.string.tip_fill_name_pass), ShadowToast.getTextOfLatestToast());

		loginWith(act, "zhangsan", "wrong");
		waitUntil(() -> act.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A refused login must leave UserInfo unset.
		assertNull(UserInfo.get());

		// a login reply that fails other than by a refusal
		server.data.getJSONArray("users").getJSONObject(0).remove("userid");
		loginWith(act, "zhangsan", "123456");
		waitUntil(() -> act.getString(R.string.bad_server).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(UserInfo.get());

		// serverHost is static, so this address also holds for every later attempt in this test.
		YWNetworkUtils.serverHost = "http://127.0.0.1:" + freePort();
		loginWith(act, "zhangsan", "123456");
		waitUntil(() -> act.getString(R.string.tip_no_tsinfo).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(UserInfo.get());
		assertTrue(act.mainPV.getCurrentPage() instanceof PageViewLogin);
	}

	@Test
	public void eyeIconShowsAndHidesPassword() {
		MainActivity act = start();
		PageViewLogin p = (PageViewLogin) act.mainPV.getCurrentPage();
		p.iv_eye.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, p.et_login_pass.getInputType());
		p.iv_eye.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, p.et_login_pass.getInputType());
	}

	@Test
	public void serverDialogTestsConnectionAndSavesServer() throws Exception {
		final MainActivity act = start();
		act.findViewById(R.id.btn_server).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog's address field reuses the et_login_name id.
		TextView et = (TextView) d.findViewById(R.id.et_login_name);
		assertEquals(server.url(), et.getText().toString());

		et.setText("http://127.0.0.1:" + freePort());
		d.findViewById(R.id.btn_ping).performClick();
		waitUntil(() -> act.getString(R.string.tip_bad_server).equals(ShadowToast.getTextOfLatestToast()));

		// The trailing slash makes this differ from the current address, so the saved value proves
		// that the dialog stored what was typed.
		String other = server.url() + "/";
		et.setText(other);
		d.findViewById(R.id.btn_ping).performClick();
		waitUntil(() -> act.getString(R.string.tip_good_server).equals(ShadowToast.getTextOfLatestToast()));

		// The dialog's confirm button reuses the btn_login id. It is looked up in the dialog, not
		// the activity.
		d.findViewById(R.id.btn_login).performClick();
		assertFalse(d.isShowing());
		assertEquals(other, SPUtils.get().getString("server"));
		assertEquals(other, YWNetworkUtils.serverHost);
	}
}
