/*
 * Opens the category grid from the main screen and taps each cell in turn. For each cell it checks
 * that the started ClassActivity shows the cell's title. Once that screen's list has loaded from
 * the stub server, it must hold the same first page of products that the server's seed data gives
 * for the cell's root category.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.everydayhalf.entity.ProductInfo;
import com.drarivik.everydayhalf.fragment.ProductsFragmentTest;
import com.drarivik.everydayhalf.fragment.adapter.ProductsListAdapter;
import com.drarivik.stubs.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassActivityTest {

	/** The server's root category of each cell, in the grid's order (0: all). */
	private static final int[] ROOTS = {0, 22, 26, 959, 28, 27, 975, 953, 25, 29};

	@Test
	public void eachCategoryCellOpensItsTitledListOfOnlyItsProducts() throws Exception {
		// start() brings the server up once per JVM; reset() clears the likes and records left by
		// other tests.
		StubServer.start().reset();
		JSONArray seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
				StandardCharsets.UTF_8)).getJSONArray("products");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.id_bottombar)).getChildAt(2).performClick();
		GridView grid = (GridView) main.findViewById(R.id.class_gridview);
		// The grid must hold exactly one cell per ROOTS entry, or the index pairing in the loop
		// would be off.
		assertEquals(ROOTS.length, grid.getCount());

		for (int i = 0; i < ROOTS.length; i++) {
			// The cell view comes from the adapter, so the same view both receives the click and
			// supplies the expected title.
			View cell = grid.getAdapter().getView(i, null, grid);
			grid.performItemClick(cell, i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			ClassActivity screen = Robolectric.buildActivity(ClassActivity.class, next).setup().get();
			assertEquals(((TextView) cell.findViewById(R.id.griditem_title)).getText().toString(),
					((TextView) screen.findViewById(R.id.title_mid)).getText().toString());

			ListView list = (ListView) screen.findViewById(R.id.product_listview);
			ProductsListAdapter shown = ProductsFragmentTest.adapter(list);
			// The list fills asynchronously; until() runs the main looper and fails after 15 s if
			// no rows arrive.
			Waits.until(() -> shown.getCount() > 0);
			List<String> expected = new ArrayList<String>();
			// This mirrors the stub server's filter: root 0 keeps every seeded product in seed
			// order, any other root keeps only products with that root_category_id. The cap of ten
			// matches the server's default page size.
			for (int p = 0; p < seed.length() && expected.size() < 10; p++) {
				if (ROOTS[i] == 0 || seed.getJSONObject(p).getInt("root_category_id") == ROOTS[i]) {
					expected.add(seed.getJSONObject(p).getString("custom_titles"));
				}
			}
			List<String> titles = new ArrayList<String>();
			for (ProductInfo product : shown.getProductList()) {
				titles.add(product.getTitle());
			}
			assertEquals("cell " + i, expected, titles);
		}
	}
}
