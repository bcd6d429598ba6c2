/*
 * Shows the menu items of one category as a vertical list with dividers; the category is named by
 * the string argument stored under ARG_PAGE. newInstance is the way to create it, because
 * onCreateView reads that argument and would fail on a fragment with no arguments. Items come from
 * the host BaseActivity's database by category name and go into a MenuItemsAdapter. The adapter's
 * empty callback toggles this view's own no-entries layout. The host must implement MenuInterface,
 * as onAttach checks.
 */
package com.selneria.admin.myapplication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selneria.admin.myapplication.BaseActivity;
import com.selneria.admin.myapplication.DividerItemDecoration;
import com.selneria.admin.myapplication.MenuInterface;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.adapters.MenuItemsAdapter;
import com.selneria.admin.myapplication.models.Category;
import com.selneria.admin.myapplication.models.MenuItem;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

    /**
     * Key of the category name in the fragment's arguments bundle.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    private Category category;

    private RecyclerView myRecyclerView;
    private MenuItemsAdapter myRecyclerViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    private MenuInterface menuInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        // Only the name is known here; the Category is built from it just to pass its name to
        // getCategoryItems.
        category = new Category(getArguments().getString(ARG_PAGE));
        ArrayList<MenuItem> menuItems = ((BaseActivity)getActivity()).db.getCategoryItems(category.getName());

        myRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view_menu_items);
        myRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null));
        linearLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        myRecyclerViewAdapter = new MenuItemsAdapter(getContext());

        // Declared final so the anonymous listener below can use it; this layout belongs to the
        // fragment's view, not the activity.
        final LinearLayout noEntryLayout = (LinearLayout)view.findViewById(R.id.layout_no_entries);
        noEntryLayout.setVisibility(View.GONE);

        myRecyclerViewAdapter.setMenuItemListener(new MenuItemsAdapter.MenuItemListener(){

            @Override
            public void onItemClick(MenuItemsAdapter.ItemHolder item, int position) {

            }

            @Override
            public void checkEmptyRecyclerView() {
                if(myRecyclerViewAdapter.getItemCount() == 0){
                    noEntryLayout.setVisibility(View.VISIBLE);
                }
                else
                    noEntryLayout.setVisibility(View.GONE);
            }
        });

        if(myRecyclerViewAdapter.getItemCount() == 0){
            noEntryLayout.setVisibility(View.VISIBLE);
        }
        else
            noEntryLayout.setVisibility(View.GONE);

        myRecyclerView.setLayoutManager(linearLayoutManager);
        myRecyclerView.setAdapter(myRecyclerViewAdapter);

        for (MenuItem menuItem : menuItems) {
            myRecyclerViewAdapter.addMenuItem(menuItem);
        }

        return view;
    }

    /**
     * Stores the category name as the ARG_PAGE argument, which the framework keeps when it
     * recreates the fragment.
     */
    public static CategoryFragment newInstance(String category) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE, category);
        categoryFragment.setArguments(args);
        return categoryFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MenuInterface) {
            menuInterface = (MenuInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MenuInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        menuInterface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row each time the fragment resumes, so the list shows the adapter's
        // current state after returning from another screen. It relies on onCreateView having set
        // the adapter, which the fragment lifecycle runs first.
        myRecyclerViewAdapter.notifyDataSetChanged();
    }

}
