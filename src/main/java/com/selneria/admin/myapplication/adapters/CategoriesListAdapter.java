/*
 * Shows categories as a list of buttons, one per Category, and forwards a button tap with the
 * holder and its position to the registered CategoryListener.
 */
package com.selneria.admin.myapplication.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selneria.admin.myapplication.R;
import com.selneria.admin.myapplication.models.Category;

import java.util.ArrayList;

public class CategoriesListAdapter extends RecyclerView.Adapter<CategoriesListAdapter.ItemHolder> {

    private CategoryListener categoryListener;
    private ArrayList<Category> categories = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context mContext;

    public CategoriesListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Only appends to the list; the RecyclerView shows the new entry once the adapter is notified
     * of the change, and no listener is called here.
     */
    public void addCategory(Category category){
        categories.add(category);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.item_layout_category, parent, false);
        return new ItemHolder(view,this);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Category c = categories.get(position);
        holder.setCategory(c);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setCategoryListener(CategoryListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    private CategoryListener getCategoryListener(){
        return categoryListener;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder{
        Button catName;
        private Category category;
        private CategoriesListAdapter parent;

        ItemHolder(View itemView, CategoriesListAdapter par) {
            super(itemView);
            this.parent=par;
            catName = (Button) itemView.findViewById(R.id.btn_category);
            // Taps are taken on the button rather than the row view; each one goes through
            // callListener.
            catName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callListener();
                }
            });
        }

        /**
         * Keeps the bound category so a listener can read it back through getCategory.
         */
        void setCategory(Category category){
            this.category = category;
            catName.setText(category.getName());
        }

        public Category getCategory() {
            return category;
        }

        /**
         * Does nothing when no listener is set. The position comes from getAdapterPosition and can
         * be RecyclerView.NO_POSITION if the data changed since the last layout.
         */
        private void callListener(){
            CategoryListener categoryListener = parent.getCategoryListener();
            if(categoryListener!=null){
                categoryListener.onItemClick(this,getAdapterPosition());
            }
        }
    }

    /**
     * checkEmptyRecyclerView is part of the contract but is never called by this adapter.
     */
    public interface CategoryListener {
        void onItemClick(ItemHolder item, int pos);
        void checkEmptyRecyclerView();
    }
}
