/*
 * Shows the categories of an app list fetched as XML over HTTP, and opens a category's items, or
 * search results across all items, in CategoryItemsActivity. onCreate builds the Volley request,
 * and onStart sends it. The response listener parses the items, groups them by category into
 * categoryMap, sorts the category names into categoryList and binds them to the list with an ad
 * footer. onStop cancels the tagged request and detaches the adapter, so each return to the
 * foreground fetches again. A connectivity receiver rebuilds the request object once the network
 * comes back.
 */
package com.rallerel.apktime.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.rallerel.apktime.CategoryItemsActivity;
import com.rallerel.apktime.R;
import com.rallerel.apktime.model.Item;
import com.rallerel.apktime.network.NetworkCheck;
import com.rallerel.apktime.parser.XMLParser;
import com.rallerel.apktime.utils.AppConstants;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class CategoryListActivity extends AppCompatActivity {

    public static final String REQUEST_TAG = "item_list";

    /**
     * Rows come from categoryList, and the footer view sits after the last category row.
     */
    private ListView lvCategoryList;
    private StringRequest itemsRequest;
    /**
     * The flat parsed list, kept for searchItems, which searches every item regardless of
     * category.
     */
    private ArrayList<Item> allItemsList;
    /**
     * Maps each category name to its items in parse order; the first item's getVers value decides
     * whether opening the category asks for a pin.
     */
    private HashMap<String, ArrayList<Item>> categoryMap;
    private CategoryListAdapter adapter;
    private ProgressBar progressBar;
    private AdView mAdView;
    /**
     * The footer view that is currently attached, kept so makeRequest can remove it before the
     * next response adds a fresh one.
     */
    private View footerView;
    private SearchView searchView;
    private Toolbar toolbar;
    private RequestQueue mRequestQueue;
    /**
     * Lets the receiver skip rebuilding the request on the first connected broadcast it gets,
     * because onCreate has already prepared one.
     */
    private boolean isFirstTime = true;
    private ArrayList<String> categoryList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        registerReceiver(mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        initView();
        setListeners();
        prepareRequest(AppConstants.APK_TIME_URL);
    }

    /**
     * Runs after each successful load. The old ad view is destroyed before its replacement is
     * inflated, and the footer is attached to the list after the adapter is set.
     */
    private void addFooterView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        footerView = LayoutInflater.from(this).inflate(R.layout.webview_fragment, null);
        mAdView = (AdView) footerView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequest);
        lvCategoryList.addFooterView(footerView);
    }

    private void initView() {
        lvCategoryList = (ListView) findViewById(R.id.lv_category_list);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("");
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void setListeners() {
        lvCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row positions map directly onto the sorted categoryList. A tap on the footer
                // falls outside that range and is ignored.
                if (i >= adapter.getCount()) {
                    return;
                }
                // For a pinned category, the pin is the first item's getVers value, unless that
                // value is empty or "0000". An empty or "0000" value opens the category directly.
                String category = adapter.getItem(i);
                ArrayList<Item> items = categoryMap.get(category);
                if (items != null && items.size() > 0) {
                    Item item = items.get(0);
                    if (!TextUtils.isEmpty(item.getVers()) && !item.getVers().equalsIgnoreCase("0000")) {
                        showPinDialog(item.getVers(), items);
                    } else {
                        launchCategoryItemsActivity(items);
                    }
                } else {
                    Toast.makeText(CategoryListActivity.this, "No Apps Found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // update soft
        new AppUpdater(this)
                .setUpdateFrom(UpdateFrom.XML)
                .setUpdateXML(AppConstants.APK_UPDATE_URL)
                .setDisplay(Display.DIALOG)
                .showAppUpdated(false)
                .start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        makeRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the adapter here pairs with onStart: the next response sets a new adapter built
        // from the fresh data.
        cancelRequest();
        lvCategoryList.setAdapter(null);
    }

    private void prepareRequest(String url) {
        // The queue is created on the first call and kept, so its threads are not started again
        // and cancelAll reaches every request.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        itemsRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // For parsed items with categories A, B, A, the map becomes {A: [item1,
                        // item3], B: [item2]} and categoryList becomes [A, B].
                        allItemsList = XMLParser.parseCategories(response);
                        prepareCategoryMap(allItemsList);
                        prepareCategoryList();

                        if (categoryList != null && categoryList.size() > 0) {
                            // Sorting ignores case, so "apps", "Games", "movies" stay in that
                            // order and are not split by capital letters.
                            Collections.sort(categoryList, new Comparator<String>() {
                                @Override
                                public int compare(String s1, String s2) {
                                    return s1.compareToIgnoreCase(s2);
                                }
                            });
                            adapter = new CategoryListAdapter(CategoryListActivity.this, categoryList);
                            lvCategoryList.setAdapter(adapter);
                            addFooterView();
                        } else {
                            Toast.makeText(CategoryListActivity.this, "No Apps found", Toast.LENGTH_SHORT).show();
                        }
                        progressBar.setVisibility(View.GONE);

                        Log.i(REQUEST_TAG, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure the existing list and adapter are left as they are; only the
                        // spinner is hidden.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(CategoryListActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Groups items by getCat into a new map. A null or empty list leaves categoryMap untouched.
     */
    private void prepareCategoryMap(ArrayList<Item> itemList) {
        if (itemList != null && itemList.size() > 0) {
            categoryMap = new HashMap<>();
            for (int i = 0; i < itemList.size(); i++) {
                Item item = itemList.get(i);
                String cat = item.getCat();
                ArrayList<Item> tempItems;
                // The first item of a category creates its list. Later items are appended to the
                // same list, and the put call stores it again under the same key.
                if (!categoryMap.containsKey(cat)) {
                    tempItems = new ArrayList<>();
                } else {
                    tempItems = categoryMap.get(cat);
                }
                tempItems.add(item);
                categoryMap.put(cat, tempItems);
            }
        }
    }

    /**
     * Copies the map's keys into a new list. Their order comes from the HashMap, so the response
     * listener sorts the list afterwards.
     */
    private void prepareCategoryList() {
        if (categoryMap != null && categoryMap.size() > 0) {
            Set<String> category = categoryMap.keySet();
            categoryList = new ArrayList<>();
            categoryList.addAll(category);
        }
    }

    /**
     * The comparison ignores case, so a pin like "ab12" also accepts "AB12". An empty entry or a
     * wrong pin shows a toast and opens nothing.
     */
    public void showPinDialog(final String pin, final ArrayList<Item> items) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.pin_alert_dialog_layout, null);
        dialogBuilder.setView(dialogView);
        final EditText edtPin = (EditText) dialogView.findViewById(R.id.edt_pincode);

        dialogBuilder.setTitle("Enter pin to open category");

        dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String enteredPin = edtPin.getText().toString();
                if (TextUtils.isEmpty(enteredPin)) {
                    Toast.makeText(CategoryListActivity.this, "Please enter pin", Toast.LENGTH_SHORT).show();
                } else if (enteredPin.equalsIgnoreCase(pin)) {
                    launchCategoryItemsActivity(items);
                } else {
                    Toast.makeText(CategoryListActivity.this, "Please invalid pin", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancel has no action of its own; the dialog closes.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.create().show();
    }

    private void makeRequest() {
        progressBar.setVisibility(View.VISIBLE);
        // The tag lets cancelRequest drop this request by name in onStop. Caching is off so every
        // start fetches a fresh list. A request cancelled there is not sent again, so a new one is
        // prepared in its place.
        if (itemsRequest.isCanceled()) {
            prepareRequest(AppConstants.APK_TIME_URL);
        }
        itemsRequest.setTag(REQUEST_TAG);
        itemsRequest.setShouldCache(false);
        mRequestQueue.add(itemsRequest);
        // Removing the previous footer here means that, when the response calls addFooterView
        // again, the list holds only one footer.
        if (lvCategoryList != null && footerView != null) {
            lvCategoryList.removeFooterView(footerView);
        }
    }

    /**
     * Cancels every queued request tagged REQUEST_TAG, which makeRequest applies to each request
     * it adds.
     */
    private void cancelRequest() {
        progressBar.setVisibility(View.GONE);
        mRequestQueue.cancelAll(REQUEST_TAG);
    }

    private void launchCategoryItemsActivity(ArrayList<Item> items) {
        Intent intent = new Intent(CategoryListActivity.this, CategoryItemsActivity.class);
        // The list goes in the "items" extra as a Serializable ArrayList, the same key searchItems
        // uses.
        intent.putExtra("items", items);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before super.onDestroy. The receiver registered in onCreate is
        // unregistered here.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts reporting that the internet is available rebuild the request. The
            // new request object is sent by the next makeRequest, which runs in onStart.
            if (intent != null && intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (NetworkCheck.isInternetAvailable(CategoryListActivity.this)) {
                    if (!isFirstTime) {
                        prepareRequest(AppConstants.APK_TIME_URL);
                    } else {
                        isFirstTime = false;
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String keyWord) {
                // Closes the search field and collapses the action view before leaving for the
                // results screen. Returning false lets the SearchView also run its default submit
                // handling.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                myActionMenuItem.collapseActionView();
                searchItems(keyWord);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Case-insensitive substring match on item names, with only the keyword trimmed. For example,
     * "lay" matches "Player". A blank keyword matches every item, and a search with no match still
     * opens the items screen with an empty list.
     */
    private void searchItems(String keyWord) {
        if (allItemsList != null && allItemsList.size() != 0) {
            ArrayList<Item> items = new ArrayList<>();
            for (Item item : allItemsList) {
                if (item.getName().toLowerCase().contains(keyWord.toLowerCase().trim())) {
                    items.add(item);
                }
            }
            Intent intent = new Intent(CategoryListActivity.this, CategoryItemsActivity.class);
            intent.putExtra("items", items);
            startActivity(intent);
        } else {
            Toast.makeText(this, "No Apps Found. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows one category name per row. Positions index straight into the sorted list handed over
     * by the response listener.
     */
    class CategoryListAdapter extends BaseAdapter {

        private ArrayList<String> categories;
        private LayoutInflater inflater;

        public CategoryListAdapter(Context context, ArrayList<String> categories) {
            this.categories = categories;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.categories.size();
        }

        @Override
        public String getItem(int i) {
            return this.categories.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as its id, since category names have no numeric ids.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Only a newly inflated row gets a holder. A recycled row already carries one in its
            // tag, so both cases read the holder from the tag on the next line.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.child_category_name, null);
                holder.tvCategoryName = (TextView) view.findViewById(R.id.tv_category_name);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();
            holder.tvCategoryName.setText(categories.get(position));
            return view;
        }

        class ViewHolder {
            TextView tvCategoryName;
        }
    }
}
