/*
 * Shows the menu categories as a two-column grid and reports a tapped category's name to the host
 * through MenuInterface.onCategorySelected. Categories come from a SQLiteHandler this fragment
 * opens itself, not from the activity's db field. They are added to the adapter one by one after
 * it is attached to the list. onAttach rejects any host that does not implement MenuInterface, and
 * onDetach clears the reference, so a click handled after detaching finds no listener.
 */
package com.selneria.admin.myapplication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selneria.admin.myapplication.BaseActivity;
import com.selneria.admin.myapplication.FixedGridLayoutManager;
import com.selneria.admin.myapplication.MenuInterface;
import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.SQLiteHandler;
import com.selneria.admin.myapplication.adapters.CategoriesListAdapter;
import com.selneria.admin.myapplication.models.Category;

import java.util.ArrayList;

public class CategoriesListFragment extends Fragment {

    private RecyclerView myRecyclerView;
    private CategoriesListAdapter myRecyclerViewAdapter;
    private FixedGridLayoutManager fixedGridLayoutManager;
    private MenuInterface menuInterface;
    private SQLiteHandler db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_categories_list, container, false);

        // A new handler is created on every onCreateView and kept in the field.
        db = new SQLiteHandler(getContext());
        ArrayList<Category> categories = db.getCategoryNames();

        myRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view_categories);

        fixedGridLayoutManager = new FixedGridLayoutManager();

        fixedGridLayoutManager.setTotalColumnCount(2);

        myRecyclerViewAdapter = new CategoriesListAdapter(getContext());

        myRecyclerViewAdapter.setCategoryListener(new CategoriesListAdapter.CategoryListener(){

            @Override
            public void onItemClick(CategoriesListAdapter.ItemHolder item, int position) {
                // Only the category name is passed on, and the host decides what to show for it.
                menuInterface.onCategorySelected(item.getCategory().getName());
            }

            @Override
            public void checkEmptyRecyclerView() {
                // Toggles the host activity's no-entries layout, so the host must be a
                // BaseActivity as well as a MenuInterface.
                if(myRecyclerViewAdapter.getItemCount() == 0){
                    ((BaseActivity)getActivity()).noEntryLayout.setVisibility(View.VISIBLE);
                }
                else
                    ((BaseActivity)getActivity()).noEntryLayout.setVisibility(View.GONE);
            }
        });

        myRecyclerView.setLayoutManager(fixedGridLayoutManager);
        myRecyclerView.setItemAnimator(new DefaultItemAnimator());
        myRecyclerView.setAdapter(myRecyclerViewAdapter);

        for (Category category : categories) {
            myRecyclerViewAdapter.addCategory(category);
        }

        return view;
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

}
