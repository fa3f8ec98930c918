package com.drarivik.everydayhalf.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.data.Constants;
import com.drarivik.everydayhalf.data.URLConstants;
import com.drarivik.everydayhalf.fragment.ProductsFragment;

/**
 * Products of one root category, from ClassFragment's "root_category_id" (0 is all) with the
 * "class_name" string resource as title.
 */
public class ClassActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class);

		TextView tvTitle = (TextView) findViewById(R.id.title_mid);
		tvTitle.setText(getIntent().getIntExtra(Constants.KEY_CLASS_NAME, R.string.title_class));

		Button btnBack = (Button) findViewById(R.id.title_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A recreated activity gets its fragment back from the manager.
		if (savedInstanceState == null) {
			int rootId = getIntent().getIntExtra(Constants.KEY_PRODUCT_ROOT_ID, 0);
			// ProductsFragment appends "&page=...", so the url carries a query already.
			String url = URLConstants.URL_CATEGORY_LIST + "?uid=" + ConfigManager.getUid(getApplicationContext())
					+ "&root_category_id=" + rootId;

			ProductsFragment fragment = new ProductsFragment();
			Bundle bundle = new Bundle();
			bundle.putString(Constants.KEY_URL, url);
			bundle.putInt(Constants.KEY_FRAGMENT_TYPE, Constants.FRAGMENT_TYPE_CLASS);
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.class_container, fragment).commit();
		}
	}
}
