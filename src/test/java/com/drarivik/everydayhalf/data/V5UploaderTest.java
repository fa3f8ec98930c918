/*
 * Drives the main screen under Robolectric and checks the stats logs the server receives for an
 * app open, a product tap and a tab switch. find scans server.stats in order for the first log
 * whose action_ value equals the action asked for. logged waits on find and then returns its
 * result. The server is kept in a field so logged can reach it, which means the test must set
 * server before its first call to logged.
 */
package com.drarivik.everydayhalf.data;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.activity.MainActivity;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.stubs.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V5UploaderTest {

	private StubServer server;

	/** Waits for the stats log of action on the server stand-in. */
	private Map<String, String> logged(String action) throws Exception {
		// Waits on find rather than reading once, because a log can arrive after the call that
		// causes it; find is then run again to return the log.
		Waits.until(() -> find(server, action) != null);
		return find(server, action);
	}

	/** The stats log of action that server holds, or null. */
	public static Map<String, String> find(StubServer server, String action) {
		for (Map<String, String> log : server.stats) {
			// Calling equals on action means a log with no action_ key never matches; with
			// duplicates, the earliest log in server.stats wins.
			if (action.equals(log.get("action_"))) {
				return log;
			}
		}
		return null;
	}

	@Test
	public void openingTheAppSwitchingTabsAndTappingProductsAreLogged() throws Exception {
		server = StubServer.start();
		server.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The open log's did_ field must carry the same uid the app reads from ConfigManager.
		assertEquals(ConfigManager.getUid(main), logged("open").get("did_"));

		ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.product_listview);
		Waits.until(() -> list.getCount() > 2);
		// Starts at row 1 and moves past rows that are not a ProductInfo or have a null goods id,
		// so the click lands on the first real product.
		int row = 1;
		while (!(list.getItemAtPosition(row) instanceof ProductInfo) || ((ProductInfo) list.getItemAtPosition(row)).getGoodsId() == null) {
			row++;
		}
		// The click passes a null view and uses the row as its id; the logged tap must carry that
		// product's goods id, price and provider.
		list.performItemClick(null, row, row);
		Map<String, String> tap = logged("action_shop_jingdong");
		assertEquals("1001", tap.get("goods_id"));
		assertEquals("19.0", tap.get("custom_price"));
		assertEquals("1", tap.get("origin_provider"));

		((ViewGroup) main.findViewById(R.id.id_bottombar)).getChildAt(2).performClick();
		// Waits only for the log of the click on bottom-bar child 2; its fields are not checked.
		logged("action_tab_class");
	}
}
