/*
 * Shows the user's balances and a paged transaction list filtered by a spinner category.
 * onActivityCreated draws the stored user's balances at once, then starts three independent
 * requests: a fresh user for the balances, the category list for the spinner, and the first page
 * of transactions. Pages land in mTransactions, which TransactionsAdapter reads directly. Choosing
 * another category or scrolling to the end calls loadPage, and mLoading and mHasMore keep
 * scrolling from starting a page while one is loading or after the last one.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.Transaction;
import com.lanravo.model.TransactionCategory;
import com.lanravo.model.User;
import com.lanravo.userBalance.BalanceItemView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.SkillzError;

/**
 * Balance and transaction history (My Account > Balance): the current balances, then the user's
 * transactions newest first, one BalanceItemView row each, filtered by a transaction category.
 * Further pages load when the list is scrolled to its end.
 */
public class UserTransactionsFragment extends BaseHomeFragment {

    /**
     * Both the size requested per page and the test for more: a page shorter than this ends
     * paging.
     */
    private static final int PAGE_SIZE = 20;

    private UserApi mUserApi;
    private LanravoUserPreferences mPrefs;
    private TextView mBalance;
    private TextView mEmpty;
    private Spinner mCategorySpinner;
    /**
     * Shared with the adapter, which reads it for every row; only loadPage's success callback
     * changes it.
     */
    private final List<Transaction> mTransactions = new ArrayList<>();
    private final TransactionsAdapter mAdapter = new TransactionsAdapter();
    /**
     * Server categories in spinner order, offset by one for the leading "All" entry; the spinner
     * gets entries only once loadCategories succeeds.
     */
    private List<TransactionCategory> mCategories = new ArrayList<>();

    /**
     * The category the list is filtered by; null lists every transaction.
     */
    private String mCategory;
    /**
     * True from the start of a page request until its result is applied or it fails; onScroll
     * starts no page while it is set.
     */
    private boolean mLoading;
    /**
     * Set from the last page's size, e.g. 20 results make it true and 7 make it false, which stops
     * further scroll loads.
     */
    private boolean mHasMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = LanravoUserPreferences.instance(getActivity());
        mUserApi = ApiClient.getInstance(getActivity()).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_user_transactions, container, false);

        mBalance = byId(view, R.id.skz_transactions_balance);
        mEmpty = byId(view, R.id.skz_transactions_empty);
        mCategorySpinner = byId(view, R.id.skz_transactions_category);
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "All"; the rest follow the category list.
                String category = position == 0 ? null : mCategories.get(position - 1).getId();
                // Reloads only on a real change: if the spinner reports "All" while the list
                // already shows every transaction, both values are null and nothing reloads.
                if (category == null ? mCategory != null : !category.equals(mCategory)) {
                    mCategory = category;
                    // A null start asks for the first page, which replaces the list once it
                    // arrives.
                    loadPage(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ListView list = byId(view, R.id.skz_transactions_list);
        list.setAdapter(mAdapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires at the end of the list, e.g. with 20 rows, first visible 12 and 8 visible,
                // 12 + 8 >= 20. The totalItemCount > 0 test keeps the get below from reading an
                // empty list.
                if (!mLoading && mHasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // The next page starts after the last loaded transaction's id.
                    loadPage(mTransactions.get(mTransactions.size() - 1).getId());
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The stored user gives balances before the network answers; loadUser then replaces them.
        showBalance(mPrefs.getUser());
        loadUser();
        loadCategories();
        // The three requests are independent, so their answers may arrive in any order.
        loadPage(null);
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_my_account_balance);
    }

    /**
     * Cash is left out for virtual-currency-only games.
     */
    private void showBalance(User user) {
        // A user without ticketz info shows a ticketz balance of 0.
        long ticketz = user.getTicketzInfo() != null ? user.getTicketzInfo().getBalance() : 0;
        if (LanravoPreferences.instance(getActivity()).isVirtualCurrencyOnly()) {
            mBalance.setText(getString(R.string.skz_transactions_balance_vc_format,
                    user.getZBalance(), NumberUtils.formatTicketz(ticketz)));
        } else {
            mBalance.setText(getString(R.string.skz_transactions_balance_format,
                    user.getCashBalance(), user.getZBalance(), NumberUtils.formatTicketz(ticketz)));
        }
    }

    /**
     * The stored user may be older than the last match, so the balances are fetched again.
     */
    private void loadUser() {
        final FragmentActivity activity = getActivity();
        mUserApi.getUser(new LanravoCallback<User>(activity, false) {
            @Override
            public void success(User user) {
                // The stored user is updated even after the fragment has left its activity, which
                // is why the activity was captured before the call.
                LanravoUserPreferences.instance(activity).updateUser(user);
                if (isAdded()) showBalance(user);
            }

            @Override
            public void failure(SkillzError lanravoError) {
            }
        });
    }

    private void loadCategories() {
        mUserApi.getTransactionCategories(new LanravoCallback<ArrayList<TransactionCategory>>(getActivity(), false) {
            @Override
            public void success(ArrayList<TransactionCategory> categories) {
                // Once detached, getString and getActivity have no activity to work with, so the
                // answer is ignored.
                if (!isAdded()) return;
                mCategories = categories;
                List<String> names = new ArrayList<>();
                // Entry 0 is "All", so spinner position p maps to mCategories index p - 1.
                names.add(getString(R.string.skz_transactions_all));
                for (TransactionCategory category : categories) {
                    names.add(category.getName());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mCategorySpinner.setAdapter(adapter);
            }

            @Override
            public void failure(SkillzError lanravoError) {
            }
        });
    }

    /**
     * Loads the page after the transaction with id startingAfter, or the first page when it is
     * null; the first page replaces the list. A full page means there may be more.
     */
    private void loadPage(final String startingAfter) {
        mLoading = true;
        // Captured so the answer can be checked against the category chosen when it arrives.
        final String category = mCategory;
        // Only first pages show the progress modal; scroll loads run in the background.
        if (startingAfter == null) showProgressModal();
        mUserApi.getTransactions(mPrefs.getUser().getId(), PAGE_SIZE, startingAfter, category,
                new LanravoCallback<Transaction[]>(getActivity()) {
                    @Override
                    public void success(Transaction[] transactions) {
                        // Hidden before the checks below, so a dropped first page does not leave
                        // the modal showing.
                        if (startingAfter == null) hideProgressModal();
                        // A page of a category no longer chosen is dropped.
                        if (!isAdded() || (category == null ? mCategory != null : !category.equals(mCategory))) return;
                        // A first page replaces the list, as for a new category; later pages
                        // append.
                        if (startingAfter == null) mTransactions.clear();
                        for (Transaction transaction : transactions) {
                            mTransactions.add(transaction);
                        }
                        mHasMore = transactions.length == PAGE_SIZE;
                        mLoading = false;
                        mAdapter.notifyDataSetChanged();
                        // The empty message shows only when no transactions are loaded at all.
                        mEmpty.setVisibility(mTransactions.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        if (startingAfter == null) hideProgressModal();
                        mLoading = false;
                    }
                });
    }

    private class TransactionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTransactions.size();
        }

        @Override
        public Transaction getItem(int position) {
            return mTransactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when a first page replaces the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it is a BalanceItemView; otherwise a new row is
            // inflated.
            BalanceItemView row = convertView instanceof BalanceItemView
                    ? (BalanceItemView) convertView : BalanceItemView.inflate(parent);
            row.setBalanceItem(getItem(position).getBalanceItem());
            return row;
        }
    }
}
