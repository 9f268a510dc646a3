/*
 * Downloads a catalogue of items over HTTP with Volley, groups them by category and shows the
 * sorted category names in a list. Tapping a category opens CategoryItemsActivity with that
 * category's items, after a pin prompt when the category carries a pin. The request is built in
 * onCreate and by the connectivity receiver, queued in onStart and cancelled in onStop, so each
 * return to the foreground reloads the list. The response handler fills allItemsList, categoryMap
 * and categoryList, which the click handler and the toolbar search later read. An ad footer is
 * attached below the list once categories are shown, and it is removed before the next load.
 */
package com.rallerel.apktime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

    /**
     * Tag set on every queued catalogue request, so cancelRequest can drop them all with one
     * cancelAll call; it also serves as the log tag for responses.
     */
    public static final String REQUEST_TAG = "item_list";

    private Toolbar toolbar;

    private ProgressBar progressBar;

    private ListView lvCategoryList;

    private StringRequest itemsRequest;

    private RequestQueue mRequestQueue;

    /**
     * Maps each category name to its items, in the order the parser returned them; it is replaced
     * only when a response holds at least one item.
     */
    private HashMap<String, ArrayList<Item>> categoryMap;

    private CategoryListAdapter adapter;

    private SearchView searchView;

    private View footerView;

    private AdView mAdView;

    /**
     * True until the receiver handles its first internet-available broadcast, which lets that
     * broadcast skip rebuilding the request already built in onCreate.
     */
    private boolean isFirstTime = true;

    /**
     * Full parsed catalogue from the last response; searchItems filters it across all categories.
     */
    private ArrayList<Item> allItemsList;

    /**
     * Sorted category names; the adapter holds this same list instance.
     */
    private ArrayList<String> categoryList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        initView();
        setListeners();
        // Only builds the request; onStart queues it.
        prepareRequest(AppConstants.APK_TIME_URL);
    }

    /**
     * Replaces any earlier ad footer: the old AdView is destroyed before a new footer layout is
     * inflated, given a fresh ad request and appended under the list. makeRequest removes the
     * current footer before each reload.
     */
    private void addFooterView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        footerView = LayoutInflater.from(this).inflate(R.layout.webview_fragment, null);
        mAdView = (AdView) footerView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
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
                // Positions at or past the adapter count belong to the footer, which has no
                // category behind it.
                if (i >= adapter.getCount()) {
                    return;
                }
                String category = adapter.getItem(i);
                ArrayList<Item> items = categoryMap.get(category);
                if (items != null && items.size() > 0) {
                    // The first item of a category supplies its vers value, and that value guards
                    // the whole category: a non-empty value other than "0000" is the pin, while an
                    // empty value or "0000" opens the category directly. Example: vers "1234"
                    // shows the dialog, vers "0000" launches at once.
                    final Item item = items.get(0);
                    if (!TextUtils.isEmpty(item.getVers()) && !item.getVers().equalsIgnoreCase("0000")) {
                        showPinDialog(item.getVers(), items);
                    } else {
                        launchCategoryItemsActivity(items);
                    }
                }else{
                    Toast.makeText(CategoryListActivity.this , "No Apps Found" , Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Checks an update XML feed on each onCreate and shows a dialog only when an update
        // exists, since showAppUpdated(false) suppresses the up-to-date message.
        AppUpdater appUpdater = new AppUpdater(this);
        appUpdater.setUpdateFrom(UpdateFrom.XML)
                .setUpdateXML(AppConstants.APK_UPDATE_URL)
                .setDisplay(Display.DIALOG)
                .showAppUpdated(false)
        .start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Queues the request on every start, so coming back from CategoryItemsActivity reloads the
        // categories.
        makeRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelRequest();
        // Detaching the adapter on stop empties the list; the next successful response sets a new
        // adapter.
        lvCategoryList.setAdapter(null);
    }

    /**
     * Builds a new GET request for url and stores it in itemsRequest without queuing it; the queue
     * is created once and reused. On success the response is parsed into items, grouped into
     * categoryMap, turned into a name list, sorted and shown with an ad footer. On error only the
     * spinner is hidden and a toast is shown.
     */
    private void prepareRequest(String url) {

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        itemsRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        allItemsList = XMLParser.parseCategories(response);
                        prepareCategoryMap(allItemsList);
                        prepareCategoryList();
                        // When the new response parses to no items, categoryMap keeps its previous
                        // content, so the list is rebuilt from the earlier categories if there
                        // were any.
                        if (categoryList != null && categoryList.size() > 0) {
                            // Case-insensitive order, so "apps", "Games", "movies" sort in that
                            // order rather than with capitalised names first.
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
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CategoryListActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Groups items by getCat in one pass: a category's first item gets a new list, and later items
     * append to that list. Example: cats A, B, A give {A:[item1, item3], B:[item2]}. Null or empty
     * input leaves categoryMap unchanged.
     */
    private void prepareCategoryMap(ArrayList<Item> items) {
        if (items != null && items.size() > 0) {
            categoryMap = new HashMap<>();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                String cat = item.getCat();
                ArrayList<Item> tempItems = null;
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
     * Copies the map's keys into a fresh list; HashMap key order is unspecified, which is why the
     * response handler sorts the result.
     */
    private void prepareCategoryList() {
        if (categoryMap != null && categoryMap.size() > 0) {
            Set<String> category = categoryMap.keySet();
            categoryList = new ArrayList<>();
            categoryList.addAll(category);
        }
    }

    /**
     * Shows a dialog with a text field. Done compares the entry with pin ignoring case and opens
     * items only on a match, while empty or different input shows a toast; the dialog closes after
     * either button, as AlertDialog buttons dismiss by default. Cancel only closes it.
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
                } else if (enteredPin.equalsIgnoreCase(pin)){
                    launchCategoryItemsActivity(items);
                }else{
                    Toast.makeText(CategoryListActivity.this, "Please invalid pin", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Shows the spinner, queues itemsRequest with caching turned off so every start fetches from
     * the network, and removes the footer so the next response can attach a new one.
     */
    private void makeRequest() {
        progressBar.setVisibility(View.VISIBLE);
        // A request cancelled in onStop keeps its cancelled state and would deliver nothing, so a
        // fresh request is built before queuing.
        if (itemsRequest.isCanceled()) {
            prepareRequest(AppConstants.APK_TIME_URL);
        }
        itemsRequest.setTag(REQUEST_TAG);
        itemsRequest.setShouldCache(false);
        mRequestQueue.add(itemsRequest);

        if (lvCategoryList != null) {
            if (footerView != null) {
                lvCategoryList.removeFooterView(footerView);
            }
        }
    }

    private void cancelRequest() {
        progressBar.setVisibility(View.GONE);
        // Cancels all queued and in-flight requests tagged REQUEST_TAG; Volley calls no listener
        // for them afterwards.
        mRequestQueue.cancelAll(REQUEST_TAG);
    }

    /**
     * Shows one row per category name and reuses rows through a ViewHolder stored in each row's
     * tag.
     */
    class CategoryListAdapter extends BaseAdapter {

        private ArrayList<String> categories;

        private LayoutInflater inflater;

        public CategoryListAdapter(Context context, ArrayList<String> categoryList) {
            this.categories = categoryList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public String getItem(int i) {
            return categories.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when the list offers no recycled view; recycled rows already
            // carry their holder.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.child_category_name, null);
                holder.tvCategoryName = (TextView) view.findViewById(R.id.tv_category_name);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();
            holder.tvCategoryName.setText(categories.get(i));
            return view;
        }

        class ViewHolder {
            TextView tvCategoryName;
        }
    }

    private void launchCategoryItemsActivity(ArrayList<Item> items) {
        Intent intent = new Intent(this, CategoryItemsActivity.class);
        intent.putExtra("items", items);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity is torn down, and the receiver registered
        // in onCreate is unregistered afterwards.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        // Only submitted queries are acted on; text changes while typing are ignored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Closes the search field and collapses the action item before the results screen
                // opens.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                myActionMenuItem.collapseActionView();
                searchItems(s);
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
     * Case-insensitive substring match on item names across all categories; the query is
     * lowercased and trimmed for each item. Example: "  Cal " becomes "cal" and matches
     * "Calculator". Results, even an empty list, open in CategoryItemsActivity; the toast appears
     * only when no catalogue has been loaded.
     */
    private void searchItems(String searchItem) {

        if (allItemsList != null && allItemsList.size() != 0) {
            ArrayList<Item> searchedItems = new ArrayList<Item>();
            for (Item item : allItemsList) {
                if (item.getName().toLowerCase().contains(searchItem.toLowerCase().trim())) {
                    searchedItems.add(item);
                }
            }

            Intent intent = new Intent(this, CategoryItemsActivity.class);
            intent.putExtra("items", searchedItems);
            startActivity(intent);
        } else {
            Toast.makeText(this, "No Apps Found. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After the first internet-available broadcast, each later one rebuilds itemsRequest without
     * queuing it; makeRequest queues the new request on the next start.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    final boolean isInternetAvailable = NetworkCheck.isInternetAvailable(CategoryListActivity.this);
                    if (isInternetAvailable) {
                        // The first broadcast arrives on registration; the initial request is already prepared in onCreate
                        if (!isFirstTime) {
                            prepareRequest(AppConstants.APK_TIME_URL);
                        } else {
                            isFirstTime = false;
                        }
                    }
                }
            }
        }
    };

}
